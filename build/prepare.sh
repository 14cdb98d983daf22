#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied to target/aars (their classes onto the class path)
# and links every resource with Debian's aapt: R classes for the app and each library, and the
# resource APK that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
res=() pkgs=()
for aar in "$t"/aars/*.aar "$t"/aars/test/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  out=$t/classes; [[ $aar == */test/* ]] && out=$t/test-classes
  if [[ ! -d $d ]]; then
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [[ -f $j ]] && unzip -q -o "$j" -x META-INF/MANIFEST.MF -d "$out"; done
  fi
  [[ $aar == */test/* ]] && continue
  [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I "$framework" -J "$t/generated-sources/aapt" -F "$t/resources.ap_" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.jalrovia
PROPS
