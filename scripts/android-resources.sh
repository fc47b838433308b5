#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars: their classes go onto target/classes (with the
# META-INF/*.kotlin_module files Kotlin needs), and their res/ is linked with the app's by Debian's aapt,
# which writes the R classes for the app and every library package and the resource apk Robolectric reads.
set -eu
target="$1"
gen="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$target/classes" "$gen"
res_args=""
packages=""
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not read <id name="..."/> in values.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args="$res_args -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="${packages:+$packages:}$package"
  fi
done

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" $res_args \
  -I "$framework" \
  -J "$gen" \
  -F "$target/quadroplayer.ap_" \
  --extra-packages "$packages"
