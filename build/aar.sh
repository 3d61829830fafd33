#!/usr/bin/env bash
# Makes what Maven can't: takes classes.jar and res out of each AAR (copied by maven-dependency-plugin),
# makes R for the app and for every library package with Debian's aapt, packs the resource apk and
# points Robolectric at it.  Usage: aar.sh AAPT_DIR CLASSES_DIR TEST_CLASSES_DIR
set -euo pipefail
dir=$1 classes=$2 testclasses=$3
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$dir/lib" "$dir/gen"
mkdir -p "$dir/lib" "$dir/gen" "$classes" "$testclasses/com/android/tools"
res=() packages=()
for aar in "$dir"/aar/*.aar; do
    lib="$dir/lib/$(basename "$aar" .aar)"
    mkdir -p "$lib"
    (cd "$lib" && jar xf "$aar")
    [ -f "$lib/classes.jar" ] && (cd "$classes" && jar xf "$lib/classes.jar" && rm -rf META-INF)
    [ -d "$lib/res" ] && res+=(-S "$lib/res")
    if [ -s "$lib/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$dir/gen" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" ${extra:+--extra-packages "$extra"} \
    -I /usr/share/android-framework-res/framework-res.apk -F "$dir/resources.ap_"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$dir/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=jp.selnelio.sptdcv180_2stroke_mach3_2d
PROPS
