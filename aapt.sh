#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/, puts their classes on the
# class path (target/classes, or target/test-classes for test-only ones), builds every R class and
# the resource package with Debian's aapt, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
t=$top/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
unpack() { # aar folder, classes folder
  for f in "$1"/*.aar; do
    n=$t/aar/$(basename "$f" .aar); mkdir -p "$n"; (cd "$n" && jar xf "$f")
    for j in "$n"/classes.jar "$n"/libs/*.jar; do if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi; done
  done
}
unpack "$t/aars" "$t/classes"
if [ -d "$t/aars-test" ]; then unpack "$t/aars-test" "$t/test-classes"; fi
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
res=() pkgs=()
for f in "$t"/aars/*.aar; do
  n=$t/aar/$(basename "$f" .aar)
  if [ -d "$n/res" ]; then res+=(-S "$n/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/app.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=peltetia.ashish.anduino_connect
PROPS
