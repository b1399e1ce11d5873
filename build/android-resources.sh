#!/usr/bin/env bash
# Unpacks the support-library AARs, runs Debian's aapt over the project's and the AARs' resources
# (R classes + the resource APK), and writes the Robolectric test config that points at them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S src/main/res)
packages=com.jalnetra.wearlibrary
for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
  fi
  if [ -f "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

# androidx.test's monitor (Robolectric needs it at test time) is served only as an AAR: its classes
# join the support libraries' in target/classes (in test-classes surefire would scan them for tests).
for aar in "$T"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
done

for assets in src/main/assets stubs/assets; do
  [ -d "$assets" ] && cp -r "$assets"/. "$T/assets/"
done

aapt package -f -m --auto-add-overlay -0 so \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" \
  --extra-packages "$packages"
# The project keeps its own com.jalnetra.wearvideos.Manifest.
rm -f "$T/generated-sources/r/com/jalnetra/wearvideos/Manifest.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.jalnetra.wearvideos
PROPS
