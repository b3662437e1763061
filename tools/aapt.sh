#!/bin/bash
# Installs Debian's aapt and framework-res where missing, unpacks the AARs that
# maven-dependency-plugin copied into target/aars, puts their classes into target/classes and runs
# aapt over the app's res and theirs, so that R and target/resources.ap_ hold every resource. The support library (com/android/support) gives classes only.
set -e
cd "$(dirname "$0")/.."
if ! command -v aapt > /dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update
    apt-get install -y aapt android-framework-res
fi
res=()
packages=()
for aar in $(find target/aars -name '*.aar' | sort); do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes -x 'META-INF/*'; fi
    done
    case "$aar" in */com/android/support/*) continue ;; esac
    if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) does not take <id name="x"/> in values.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
