#!/usr/bin/env bash
# 解压 AAR，并用 Debian 的 aapt 将应用、Capacitor 与 AAR 的资源链接成 Robolectric 读取的资源 apk。
# Usage: link-resources.sh CAPACITOR_MAIN_DIR (run by Maven in generate-sources)
set -euo pipefail
capacitor="$1"
cd "$(dirname "$0")/.."
target="$PWD/target"
res_args=(-S src/main/res -S "$capacitor/res")
packages=()

# Each AAR's classes go where javac and the tests see them; test-only AARs bring no resources.
unpack() {
    local aar="$1" classes="$2" dir="${1%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
}

for aar in "$target"/aar/test/*.aar; do
    unpack "$aar" "$target/test-classes"
done
for aar in "$target"/aar/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir="${aar%.aar}"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] || continue
    # aapt v1 rejects <id name="x"/> in library values.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # framework-res.apk is API 29: it has neither the API 31 splash attributes nor android:lStar.
    rm -rf "$dir/res/values-v31"
    sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$dir/res/values/values.xml"
    res_args+=(-S "$dir/res")
done

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -A src/main/assets -A "$capacitor/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/lormerio-res.apk" \
    --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/lormerio-res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lormerio.app
PROPERTIES
