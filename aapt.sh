#!/bin/bash
# From the build recipe: unpacks the AARs, links app + library res with aapt v1, writes R.java and Robolectric's config.
set -euo pipefail
T=target S=() P=()
pkg() { grep -o 'package="[^"]*"' "$1" | cut -d'"' -f2; }
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P+=("$(pkg "$d/AndroidManifest.xml")")
done
# aapt v1 rejects <id name=".."/> (as written by newer AGP); it wants <item type="id" name=".."/>
find $T/aar -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' {} +
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$T/resources.ap_" "$(pkg src/main/AndroidManifest.xml)" > $T/test-classes/com/android/tools/test_config.properties
