#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the Android libraries (aar files) into the class
# folders, then has Debian's aapt make R and the resource package from the app's res and theirs.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
unpack() { # aar, class folder
    local d=$t/aars/$(basename "$1" .aar)
    [ -d "$d" ] || unzip -qqo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$2"; done
    if [ "$2" = $t/classes ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    return 0
}
runtime=$(tr ':' '\n' < $t/aar-runtime.txt)
for a in $runtime; do unpack "$a" $t/classes; done
for a in $(tr ':' '\n' < $t/aar-test.txt); do
    grep -qxF "$a" <<<"$runtime" || unpack "$a" $t/test-classes
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --min-sdk-version 21 --target-sdk-version 34 --extra-packages "$extra" \
    -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
