#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) onto the class path, compiles the resources with aapt into R
# and tells Robolectric where the manifest and the compiled resources are. $1: the build folder.
set -e
t=${1:-target}
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for a in "$t"/aar/*.aar; do d=${a%.aar}; mkdir -p "$d"
  unzip -q -o "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" || true
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$t/classes"
done
pk=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t"/aar/*/AndroidManifest.xml | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(for d in "$t"/aar/*/res; do [ -d "$d" ] && printf -- '-S %s ' "$d"; done) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$pk" -F "$t/resources.ap_"
printf 'android_merged_manifest=src/main/AndroidManifest.xml\nandroid_resource_apk=%s/resources.ap_\nandroid_merged_assets=src/main/assets\n' "$t" \
  > "$t/test-classes/com/android/tools/test_config.properties"
