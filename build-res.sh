#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks each support-library AAR, puts its classes in
# target/classes, and has aapt make R (for the app, nl.torvilio.lib and every AAR with resources)
# and the resource package that Robolectric reads (target/fourso.ap_).
# src/test/res holds layouts that only tests use (a caller of the library's nav drawer); they go
# into the same resource package, the one Robolectric reads.
# Arguments: the AAR folder, the R source folder, Android's framework-res.apk.
set -e
aars=$(realpath "$1") gen=$2 framework=$3
mkdir -p "$gen" target/classes
res=() packages=nl.torvilio.lib
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd target/classes && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res -S src/test/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$packages" -I "$framework" -A src/main/assets \
  -F target/fourso.ap_
