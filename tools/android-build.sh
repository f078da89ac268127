#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the class paths), links the
# app's and the AARs' resources with aapt into R.java and target/resources.ap_, and tells
# Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar/test-classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/aar/test-classes
  for aar in $T/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    [ $kind = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
    dir=$T/aar/x/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d $dest
    done
    if [ $kind = main ] && [ -s "$dir/R.txt" ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
# The app keeps its own com.pridelix.schoolbus.Manifest; aapt's would clash with it.
rm -f $T/generated-sources/r/com/pridelix/schoolbus/Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pridelix.schoolbus
PROPS
