#!/usr/bin/env bash
# Unpacks the support library AARs (classes for javac and the tests, res for aapt), runs Debian's
# aapt over the app's and the AARs' resources (R classes and a resource apk), and writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  out="$target/aar-res/$name"
  rm -rf "$out"; mkdir -p "$out"
  unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$out" 2>/dev/null || true
  [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -x 'META-INF/*' -d "$target/classes"
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res_args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  tmp=$(mktemp -d)
  unzip -q -o "$aar" classes.jar -d "$tmp"
  unzip -q -o "$tmp/classes.jar" -x 'META-INF/*' -d "$target/test-classes"
  rm -rf "$tmp"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/res.ap_" \
  --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/res.ap_
android_custom_package=seven.quranmalayalam.music.sh
PROPS
