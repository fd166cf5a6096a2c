#!/usr/bin/env bash
# Maven has no Android plugin here: unpack the AARs that copy-dependencies put in target/aar/{main,test},
# make R (app and every library that reads its own R) and the resources apk with Debian's aapt, and tell
# Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/gen" && mkdir -p "$T/aar-x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  [ -d "$d" ] && continue
  unzip -qo "$aar" -d "$d"
  out=$T/classes; [[ $aar == "$T"/aar/test/* ]] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # Two things this aapt rejects in newer library resources.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$d/res")
    fi
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# This aapt's framework (API 29) lacks the "microphone" service type; Robolectric reads the source manifest itself.
sed 's/"microphone|/"/' src/main/AndroidManifest.xml > "$T/gen/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/gen/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I "$FW" -J "$T/gen" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name '*.java')
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=works.orbita.comunidade
PROPS
