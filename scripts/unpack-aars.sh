#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in $1.
#   unpack-aars.sh DIR classes OUT  - each classes.jar and libs/*.jar into OUT (a libs module's target/classes)
#   unpack-aars.sh DIR res OUT      - each res/, AndroidManifest.xml and R.txt into OUT/<aar name>/, made readable by aapt v1
set -euo pipefail
dir=$1 mode=$2 out=$3
stamp="$out/.unpacked-$mode" list=$(cd "$dir" && ls *.aar 2>/dev/null || true)
[ -f "$stamp" ] && [ "$(cat "$stamp")" = "$list" ] && exit 0
mkdir -p "$out"
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
for aar in "$dir"/*.aar; do
  name=$(basename "$aar" .aar)
  if [ "$mode" = classes ]; then
    rm -rf "$tmp"/*; unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class'
    done
  else
    rm -rf "$out/$name"; unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$out/$name" 2>/dev/null || true
    [ -d "$out/$name/res" ] || continue
    # aapt v1 knows no <id name="x"/> shorthand, nor the API 30 enum value windowLayoutInDisplayCutoutMode=always.
    grep -rl '<id name=' "$out/$name/res" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' || true
    grep -rl 'windowLayoutInDisplayCutoutMode">always' "$out/$name/res" | xargs -r sed -i '/windowLayoutInDisplayCutoutMode">always/d' || true
  fi
done
echo "$list" > "$stamp"
