#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks each AAR that Maven resolved (Maven puts no
# AAR on a class path), puts its classes on the main or test class path, then runs Debian's aapt to
# generate R for the app and its libraries and the resource package Robolectric loads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_dirs=()
packages=()
main_aars=$(tr ':' '\n' < "$target/aar-main.txt")
unpack() { # aar, class folder
    local aar=$1 dest version artifact group
    version=$(dirname "$aar"); artifact=$(dirname "$version"); group=$(basename "$(dirname "$artifact")")
    dest="$target/aar/$group.$(basename "$aar" .aar)"
    if [ ! -d "$dest" ]; then
        mkdir -p "$dest" && unzip -qo "$aar" -d "$dest"
    fi
    for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
    done
    if [ -d "$dest/res" ] && [ -n "$(ls -A "$dest/res")" ]; then
        res_dirs+=(-S "$dest/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dest/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
}
for aar in $main_aars; do unpack "$aar" "$target/classes"; done
for aar in $(tr ':' '\n' < "$target/aar-test.txt"); do
    grep -qxF "$aar" <<< "$main_aars" || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

# Tests: Robolectric needs android-all on the plain class path, but RxJava probes android.os.Build through
# the system class loader, where the uninstrumented class fails to initialise. The runner gets a copy
# without it; inside Robolectric's sandbox the full, instrumented classes are used as always.
android_all=$2
runner_jar="$target/android-all-runner.jar"
if [ ! -f "$runner_jar" ] || [ "$android_all" -nt "$runner_jar" ]; then
    cp "$android_all" "$runner_jar.tmp"
    zip -qd "$runner_jar.tmp" 'android/os/Build.class' 'android/os/Build$*'
    mv "$runner_jar.tmp" "$runner_jar"
fi
