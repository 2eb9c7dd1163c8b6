#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks each AAR that maven-dependency-plugin copied,
# puts its classes (classes.jar and libs/*.jar) into the main or test output directory, and has
# Debian's aapt make R for the app, the billing library and every AAR package that has resources,
# and the resource apk that Robolectric loads.
# Usage: aar-and-r.sh AAR_DIR TEST_AAR_DIR CLASSES TEST_CLASSES R_DIR RESOURCE_APK FRAMEWORK_RES
set -euo pipefail
aars=$1 test_aars=$2 classes=$3 test_classes=$4 r_dir=$5 apk=$6 framework=$7

unpack() { # AAR_DIR OUTPUT_DIR
    mkdir -p "$2"
    for f in "$1"/*.aar; do
        [ -f "$f" ] || continue
        d=${f%.aar}
        rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ ! -f "$j" ] || (cd "$2" && jar xf "$j")
        done
    done
}
unpack "$aars" "$classes"
unpack "$test_aars" "$test_classes"

res=() pkgs=com.linecorp.billing.google
for d in "$aars"/*/; do
    [ -d "$d/res" ] || continue
    # aapt reads <id name=".."/> only in its older form.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
    res+=(-S "$d/res")
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
mkdir -p "$r_dir"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets -I "$framework" -J "$r_dir" -F "$apk"
