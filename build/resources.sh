#!/usr/bin/env bash
# Unpacks the aar dependencies (copied to target/aar by maven-dependency-plugin) and runs aapt,
# which makes R for the app and for every library package, and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
aar=target/aar
mkdir -p target/classes target/generated-sources/r
res_args=()
packages=()
for f in "$aar"/*.aar; do
  dir=${f%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$f" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -I "$framework_res" -F target/resources.ap_
