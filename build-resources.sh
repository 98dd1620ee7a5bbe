#!/usr/bin/env bash
# Android resource step of the Maven build (phase generate-sources).
# Unpacks the AARs that Maven copied into $1, puts their classes into target/classes (the class
# path of every compile and test run), and compiles src/main/res with the AARs' res through
# Debian's aapt: target/resources.ap_ for Robolectric, and the R classes of the app and of each
# library package into $2.
set -euo pipefail
aars=$1
gen=$2
top=$(cd "$(dirname "$0")" && pwd)
target=$top/target
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$gen"

res_args=(-S "$top/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
        # aapt1 knows neither <id name="x"/> nor API 30's android:lStar.
        values=$dir/res/values/values.xml
        if [ -f "$values" ]; then
            sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
                -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' "$values"
        fi
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
rm -f "$target/classes/META-INF/MANIFEST.MF"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"
