#!/usr/bin/env bash
# Maven keeps AARs off the class path: this unpacks each one that the build depends on.
# main: classes into target/classes, resources compiled by Debian's aapt with the app's own
#       (the app's first) into target/resources.ap_, and R classes for the libraries.
# test: the classes of the AARs only the tests use into target/test-classes.
set -euo pipefail
mode=$1 target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/classes
[ "$mode" = test ] && out=$target/test-classes
mkdir -p "$out"
res_args=() packages=()
for aar in "$target/aars/$mode"/*.aar; do
  name=$(basename "$aar" .aar)
  if [ "$mode" = test ] && [ -e "$target/aars/main/$name.aar" ]; then continue; fi
  dir=$target/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ "$mode" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 knows ids only as items.
    grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' || true
    res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.viewpager's classes do not read their R; the project has its own.
    if [ "$package" != androidx.viewpager ]; then packages+=("$package"); fi
  fi
done
rm -f "$out/META-INF/MANIFEST.MF"
if [ "$mode" = main ]; then
  gen=$target/generated-sources/r
  rm -rf "$gen" && mkdir -p "$gen"
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --custom-package "${packages[0]}" --extra-packages "$extra" -F "$target/resources.ap_"
fi
