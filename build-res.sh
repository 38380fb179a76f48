#!/bin/bash
# Android resource step of the build (run by Maven in generate-sources).
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the
# class path (by unzipping them into target/classes or target/test-classes) and
# compiles app + library resources with Debian's aapt (R.java + resources apk).
# Usage: build-res.sh <basedir> <build-dir>
set -euo pipefail
BASE=$1
OUT=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AARS=$OUT/aars          # one dir per AAR
GEN=$OUT/generated-sources/r

rm -rf "$AARS" "$GEN"
mkdir -p "$AARS" "$GEN" "$OUT/classes" "$OUT/test-classes"

res_args=()
packages=()
# $OUT/aar/all = every AAR of scope test (superset); $OUT/aar/main = compile/runtime only.
# Order of the files does not matter for ids; app res comes first below (highest priority).
for aar in "$OUT"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$AARS/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$OUT/aar/main/$name.aar" ]; then dest=$OUT/classes; else dest=$OUT/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ "$dest" = "$OUT/classes" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
