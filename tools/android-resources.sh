#!/usr/bin/env bash
# Unpacks the Android library aars that Maven copied to target/aars: their classes go into
# target/classes, their resources are compiled with ours by Debian's aapt, which writes the R
# classes (target/generated-sources/r) and the resource apk Robolectric loads (target/resources.ap_),
# which also carries the test assets (src/test/assets), as a build's apk for local tests does.
set -euo pipefail
cd "$(dirname "$0")/.."

target=target
unpacked=$target/aars-unpacked
mkdir -p "$target/classes" "$target/generated-sources/r" "$unpacked"

res_args=()
packages=(com.common.android.ads com.common.android.internal)
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ]; then
        packages+=("$package")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -A src/test/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"
