#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied into target/aar, puts their classes where
# javac and surefire see them, and runs Debian's aapt over the app's resources and theirs:
# R.java for the app and every library package, and the resources package Robolectric reads.
# Usage: build/android.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$target/tmp"

# unpack <aar folder> <classes folder>: prints the unpacked folder of each AAR
unpack() {
    for aar in "$target/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
            done
        fi
        echo "$dir"
    done
}

res=(-S "$base/src/main/res")
packages=()
for dir in $(unpack main "$target/classes"); do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    while IFS= read -r line; do
        case "$line" in
            *package=\"*) packages+=("$(sed 's/.*package="\([^"]*\)".*/\1/' <<<"$line")"); break ;;
        esac
    done < "$dir/AndroidManifest.xml"
done
# Test-scope AARs (Robolectric's androidx.test) reach the tests only
unpack test "$target/test-classes" > /dev/null

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res[@]}" "${assets[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=quavonix.opera.radio.ws
CONFIG
