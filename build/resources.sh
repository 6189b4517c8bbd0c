#!/usr/bin/env bash
# Build step for Maven (no Android plugin): unpacks the aar libraries, puts their classes in the
# build output, and has aapt make R.java and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework_res="$1"
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-x/$name"
    [ -d "$dir" ] && continue
    unzip -qo "$aar" -d "$dir"
    # kotlinc 1.7 can't read the newer Kotlin module files of the test-only aars
    case "$aar" in */main/*) out="$t/classes" skip=() ;; *) out="$t/test-classes" skip=(-x 'META-INF/*') ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" "${skip[@]}" -d "$out" 2>/dev/null
    if [ "$out" = "$t/classes" ] && [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name="..."/> shorthand
        find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_args[@]}" -J "$t/generated-sources/r" --extra-packages "$extra" \
    -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talredor.compensa
PROPS
