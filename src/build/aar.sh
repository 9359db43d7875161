#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes into
# target/classes, or target/test-classes for test-only ones), then has aapt make R for the app
# and for each library package, and the resource package that Robolectric loads.
# Usage: aar.sh <framework-res.apk>
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  name=$(basename "$a" .aar)
  out=$t/classes
  if [[ $a == */test/* ]]; then
    [[ -e $t/aars/main/$name.aar ]] && continue
    out=$t/test-classes
  fi
  d=$t/aar/$name
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $j ]] && unzip -qo "$j" -x 'META-INF/*' -d "$out"
  done
  [[ $out == "$t/classes" ]] || continue
  [[ -d $d/res ]] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$1" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
