#!/usr/bin/env bash
# Unpacks the support-library AARs and runs aapt: R.java for the app and the libraries,
# and target/resources.ap_ for Robolectric.  Args: basedir, build dir, framework-res.apk
set -e
base=$1; target=$2; fw=$3
mkdir -p "$target/classes" "$target/generated-sources/r"
res=(); pkgs=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" ${extra:+--extra-packages "$extra"} -I "$fw" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
