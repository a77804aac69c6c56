/*
 * Plays a video described by a JSON string passed in the "data" intent extra, in a full-screen
 * landscape activity, with its own controls over a PlayerView. onCreate builds the subtitle style,
 * looks up the views, parses the JSON and hands it to PlayerManager, then attaches a player
 * listener. That listener keeps the play/pause icon in step, reapplies the subtitle style on every
 * cue change and rebuilds the audio-track spinner whenever tracks change. The subtitle spinners
 * replace the shared subtitleStyle field, which onCues keeps pushing to the SubtitleView. Audio
 * choices live in two parallel lists, labels in the adapter and overrides in audioOverrides,
 * matched by index.
 */
package com.seltedor;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayer extends AppCompatActivity {

    /**
     * Set only when the JSON parses, and null otherwise, which is why onStop and onDestroy check
     * it before use.
     */
    private PlayerManager playerManager;

    /**
     * Subtitle text color, background color and size pickers; setupSpinners fills each from its
     * own string-array resource.
     */
    private Spinner subtitleColorSpinner;
    private Spinner subtitleBgColorSpinner;
    private Spinner subtitleSizeSpinner;
    private Spinner audioSelectSpinner;

    private ImageView subtitleButton;
    private ScrollView settingsWrapper;
    private ImageView settingsButton;
    private ImageView playPauseButton;
    private SubtitleView subtitleView;
    /**
     * Current caption style, read by onCues and replaced as a whole instance by the two color
     * spinners.
     */
    private CaptionStyleCompat subtitleStyle;

    // --- متغیرهای مدیریت لیست صداها ---
    private List<TrackSelectionOverride> audioOverrides = new ArrayList<>();
    /**
     * Created on the first onTracksChanged and refilled afterwards, so its row positions stay
     * aligned with audioOverrides.
     */
    private ArrayAdapter<String> audioAdapter;
    /**
     * Decides whether onTracksChanged must create the adapter and listener or only refill the
     * existing adapter.
     */
    private boolean audioSpinnerInitialized = false;
    /**
     * Index in audioOverrides of the track the player has selected. It keeps its old value when
     * the new Tracks has no selected audio track.
     */
    private int playingAudioPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android);

        // Hides the status and navigation bars, keeps the screen on and locks to landscape before
        // any content is shown.
        setupFullScreen();
        // Built before initUI, whose startup log reports it. The spinner listeners only change
        // colors once this is set.
        subtitleStyle = new CaptionStyleCompat(
                Color.WHITE,
                Color.BLACK,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                Color.BLACK,
                ResourcesCompat.getFont(this, R.font.iranyekan)
        );
        initUI();

        // Without the extra the activity closes at once, and the return keeps the player setup
        // from running.
        String videoJson = getIntent().getStringExtra("data");
        if (videoJson == null) {
            Toast.makeText(this, "فایلی برای پخش یافت نشد!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            JSONObject videoObj = new JSONObject(videoJson);
            PlayerView playerView = findViewById(R.id.playerView);
            // From here on the player is reached only through playerManager.getPlayer().
            playerManager = new PlayerManager(this, playerView, videoObj);

            playerManager.getPlayer().addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    Log.d("VideoPlayer", "IsPlaying: " + isPlaying);
                    // The button shows the action a tap would take: the pause icon while playing,
                    // the play icon otherwise.
                    if (isPlaying) playPauseButton.setImageResource(R.drawable.motion_paused_34);
                    else playPauseButton.setImageResource(R.drawable.motion_play_34);
                }

                @Override
                public void onCues(@NonNull CueGroup cueGroup) {
                    // Runs on every cue change, so the current subtitleStyle is reapplied each
                    // time. The size is set in initUI and by the size spinner, and stays.
                    if (subtitleView != null && subtitleStyle != null) {
                        subtitleView.setStyle(subtitleStyle);
                    }
                }

                @Override
                public void onTracksChanged(@NonNull Tracks tracks) {
                    List<String> audioLabels = new ArrayList<>();
                    // Both lists are rebuilt together on each change, so entry i of audioLabels
                    // always describes entry i of audioOverrides. Unsupported tracks are left out
                    // of both.
                    audioOverrides.clear();

                    // پیمایش تمام گروه‌های رسانه‌ای برای پیدا کردن تراک‌های صوتی
                    for (Tracks.Group group : tracks.getGroups()) {
                        if (group.getType() == C.TRACK_TYPE_AUDIO) {
                            for (int i = 0; i < group.length; i++) {
                                if (group.isTrackSupported(i)) {
                                    // Read before the label is added, so size() is the index the
                                    // new entry will take. For example, with two supported tracks
                                    // where the second is selected, the second pass sets 1.
                                    if (group.isTrackSelected(i)) playingAudioPosition = audioLabels.size();
                                    String lang = group.getTrackFormat(i).language;
                                    String label = group.getTrackFormat(i).label;
                                    
                                    // ایجاد لیبل مناسب برای نمایش
                                    String displayName = (lang != null) ? (label != null ? lang + " - " + label : lang) : "ترک صوتی " + (audioLabels.size() + 1);
                                    audioLabels.add(displayName);

                                    // ذخیره Override برای تعویض تراک در ExoPlayer
                                    TrackSelectionOverride override = new TrackSelectionOverride(
                                            group.getMediaTrackGroup(),
                                            List.of(i)
                                    );
                                    audioOverrides.add(override);
                                }
                            }
                        }
                    }

                    // اگر هیچ صدایی پیدا نشد، یک پیام ساده نمایش بده
                    if (audioLabels.isEmpty()) {
                        // The placeholder has no override, so audioOverrides stays empty and the
                        // selection listener ignores it.
                        audioLabels.add("ترک صوتی یافت نشد");
                    }

                    // به‌روزرسانی Spinner تراک‌های صوتی در Thread اصلی
                    runOnUiThread(() -> {
                        if (!audioSpinnerInitialized) {
                            // استفاده از Context اکتیویتی برای Adapter
                            audioAdapter = new ArrayAdapter<>(VideoPlayer.this, R.layout.spinner_item, audioLabels);
                            audioAdapter.setDropDownViewResource(R.layout.spinner_item);
                            audioSelectSpinner.setAdapter(audioAdapter);
                            // A Spinner also reports its initial selection; that is the playing
                            // track, which the listener leaves alone.
                            audioSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Positions past the end of audioOverrides, such as the
                                    // placeholder, are ignored. Choosing the already-playing
                                    // position is ignored too, so the setSelection call below
                                    // never triggers a switch. playingAudioPosition is not changed
                                    // here; the next onTracksChanged recomputes it from the
                                    // player's actual selection.
                                    if (!audioOverrides.isEmpty() && position < audioOverrides.size()
                                            && position != playingAudioPosition) {
                                        TrackSelectionOverride override = audioOverrides.get(position);
                                        Player player = playerManager.getPlayer();

                                        // تغییر تراک صوتی فعال در ExoPlayer
                                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                                                .clearOverridesOfType(C.TRACK_TYPE_AUDIO) // پاک کردن تراک‌های قبلی
                                                .addOverride(override) // افزودن تراک جدید
                                                .build()
                                        );
                                        
                                        // Seeks to the current position so playback continues from
                                        // the same point after the selection change.
                                        player.seekTo(player.getCurrentPosition()); 
                                        
                                        Log.d("AUDIO_SWITCH", "Switched to: " + audioLabels.get(position));
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {}
                            });
                            audioSpinnerInitialized = true;
                        } else {
                            // اگر Spinner قبلاً مقداردهی شده، صرفاً داده‌ها را آپدیت کن
                            audioAdapter.clear();
                            audioAdapter.addAll(audioLabels);
                            audioAdapter.notifyDataSetChanged();
                        }
                        // Runs on both paths, so the spinner always shows the track the player is
                        // using.
                        audioSelectSpinner.setSelection(playingAudioPosition);
                    });
                }
            });
        } catch (JSONException e) {
            // Malformed JSON closes the activity the same way as a missing extra.
            Toast.makeText(this, "خطا در پردازش داده\u200cها!", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Called after the player listener is attached; both use views found in initUI.
        setupSpinners();
        setupListeners();
    }

    private void setupFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void initUI() {
        subtitleButton = findViewById(R.id.subtitle_show_hide);
        playPauseButton = findViewById(R.id.custom_play_pause);
        settingsButton = findViewById(R.id.settingsButton);
        subtitleView = findViewById(R.id.exo_subtitles);
        // Default size is 6% of the view height; the size spinner later replaces it with its value
        // divided by 100.
        if (subtitleView != null) subtitleView.setFractionalTextSize(0.06f);
        settingsWrapper = findViewById(R.id.settingsWrapper);

        subtitleColorSpinner = findViewById(R.id.subtitle_color_spinner);
        subtitleBgColorSpinner = findViewById(R.id.subtitle_bg_color_spinner);
        subtitleSizeSpinner = findViewById(R.id.subtitle_size_spinner);
        
        // مقداردهی Spinner صدا
        audioSelectSpinner = findViewById(R.id.audio_select_spinner);

        // Startup diagnostics; subtitleStyle is already built by now, so the second line reports
        // whether construction succeeded.
        Log.d("VideoPlayer", "subtitleView is " + (subtitleView != null ? "not null" : "null"));
        Log.d("VideoPlayer", "subtitleStyle is " + (subtitleStyle != null ? "not null" : "null"));
    }

    private void setupSpinners() {
        String[] colorOptions = getResources().getStringArray(R.array.subtitle_colors);
        ArrayAdapter<String> colorAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, colorOptions);
        colorAdapter.setDropDownViewResource(R.layout.spinner_item);
        subtitleColorSpinner.setAdapter(colorAdapter);

        // A Spinner reports its first entry too, so the first color in the array is applied as
        // soon as the spinner is laid out.
        subtitleColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (subtitleStyle != null) {
                    // position indexes the same array the adapter was built from, so it stays in
                    // range.
                    String selectedColor = colorOptions[position];
                    int colorValue = parseColor(selectedColor);
                    // Only the foreground color changes; the other five properties are copied from
                    // the current style.
                    subtitleStyle = new CaptionStyleCompat(
                            colorValue,
                            subtitleStyle.backgroundColor,
                            subtitleStyle.windowColor,
                            subtitleStyle.edgeType,
                            subtitleStyle.edgeColor,
                            subtitleStyle.typeface
                    );
                    // Applied at once so a visible subtitle changes without waiting for the next
                    // cue.
                    if (subtitleView != null) subtitleView.setStyle(subtitleStyle);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        String[] bgColorOptions = getResources().getStringArray(R.array.subtitle_bg_colors);
        ArrayAdapter<String> bgColorAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, bgColorOptions);
        bgColorAdapter.setDropDownViewResource(R.layout.spinner_item);
        subtitleBgColorSpinner.setAdapter(bgColorAdapter);

        subtitleBgColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (subtitleStyle != null) {
                    String selectedBgColor = bgColorOptions[position];
                    int bgColorValue = parseColor(selectedBgColor);
                    // Only the background color changes; the other five properties are copied from
                    // the current style.
                    subtitleStyle = new CaptionStyleCompat(
                            subtitleStyle.foregroundColor,
                            bgColorValue,
                            subtitleStyle.windowColor,
                            subtitleStyle.edgeType,
                            subtitleStyle.edgeColor,
                            subtitleStyle.typeface
                    );
                    if (subtitleView != null) subtitleView.setStyle(subtitleStyle);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        String[] sizeOptions = getResources().getStringArray(R.array.subtitle_sizes);
        ArrayAdapter<String> sizeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, sizeOptions);
        sizeAdapter.setDropDownViewResource(R.layout.spinner_item);
        subtitleSizeSpinner.setAdapter(sizeAdapter);

        subtitleSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedSize = sizeOptions[position];
                float sizeValue = parseSize(selectedSize);
                // Entries are percentages of the view height: "8" gives 0.08, and an entry that is
                // not a number falls back to 10, giving 0.10.
                if (subtitleView != null) subtitleView.setFractionalTextSize(sizeValue / 100f);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private int parseColor(String colorName) {
        // Maps the color names used in the string-array resources to color ints. Any name not
        // listed, including a typo in the resource, becomes white.
        switch (colorName) {
            case "خاکستری": return Color.GRAY;
            case "آبی": return Color.BLUE;
            case "زرد": return Color.YELLOW;
            case "شفاف": return Color.TRANSPARENT;
            case "قرمز": return Color.RED;
            case "مشکی": return Color.BLACK;
            default: return Color.WHITE;
        }
    }

    private float parseSize(String size) {
        try {
            return Float.parseFloat(size);
        } catch (NumberFormatException e) {
            // Non-numeric size entries fall back to 10, which setupSpinners turns into a fraction
            // of 0.10.
            return 10f;
        }
    }

    private void setupListeners() {
        subtitleButton.setOnClickListener(view -> toggleSubtitles());
        settingsButton.setOnClickListener(view -> toggleSettings());

        // Reads isPlaying at tap time instead of a stored flag, so the toggle always matches the
        // player's real state.
        playPauseButton.setOnClickListener(v -> {
            if (playerManager.getPlayer() != null) {
                if (playerManager.getPlayer().isPlaying()) {
                    playerManager.getPlayer().pause();
                    Log.d("VideoPlayer", "Paused");
                } else {
                    playerManager.getPlayer().play();
                    Log.d("VideoPlayer", "Playing");
                }
            }
        });
    }

    private void toggleSubtitles() {
        // Any state other than VISIBLE, including INVISIBLE, counts as hidden and is switched to
        // VISIBLE.
        boolean visible = subtitleView.getVisibility() == View.VISIBLE;
        subtitleView.setVisibility(visible ? View.GONE : View.VISIBLE);
        // After hiding, the icon shows disabled captions; after showing, it shows normal captions.
        subtitleButton.setImageResource(visible ? R.drawable.baseline_closed_caption_disabled_24 : R.drawable.baseline_closed_caption_24);
    }

    private void toggleSettings() {
        boolean visible = settingsWrapper.getVisibility() == View.VISIBLE;
        // Shows or hides the panel that holds the subtitle and audio spinners.
        settingsWrapper.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback is stopped whenever the activity is no longer visible. Release happens
        // separately in onDestroy, which follows onStop.
        if (playerManager != null) playerManager.stopPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the activity is destroyed, after onStop has already stopped it.
        if (playerManager != null) playerManager.releasePlayer();
    }
}
