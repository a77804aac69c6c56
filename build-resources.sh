#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin put in target/aars,
# puts their classes in target/classes, and links their resources and the app's with Debian's aapt2
# into target/app.ap_ (for Robolectric) and the R classes in target/generated-sources/r.
set -e
cd "$(dirname "$0")/target"
mkdir -p aar classes flat generated-sources/r
libraries=() packages=()
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "aar/$name" && unzip -q "$aar" -d "aar/$name"
  [ -f "aar/$name/classes.jar" ] && unzip -qo "aar/$name/classes.jar" -d classes
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml"))
  [ -d "aar/$name/res" ] || continue
  # androidx.core declares android:lStar (API 31), which the API-29 framework-res lacks.
  sed -i '/android:lStar/d' "aar/$name/res/values/values.xml" 2>/dev/null || true
  aapt2 compile --dir "aar/$name/res" -o "flat/$name.zip"
  libraries+=(-R "flat/$name.zip")
done
aapt2 compile --dir ../src/main/res -o flat/app.zip
aapt2 link -o app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest ../src/main/AndroidManifest.xml --java generated-sources/r --auto-add-overlay \
  flat/app.zip "${libraries[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")"
