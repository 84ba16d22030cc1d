#!/usr/bin/env bash
# Does the Android build steps that Gradle would: unpacks the AARs that Maven copied to
# target/aars (classes into target/classes), runs Debian's aapt over the app's and the libraries'
# resources (R sources and the resource apk Robolectric loads), and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/unpacked $T/generated-sources/r $T/test-classes/com/android/tools
if [ ! -f $T/unpacked/.done ] || [ pom.xml -nt $T/unpacked/.done ]; then
    rm -rf $T/unpacked/*
    for aar in $T/aars/*.aar; do
        d=$T/unpacked/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
        # aapt v1 reads no <id name="x"/> in values.
        [ -d "$d/res/values" ] && sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$d"/res/values/*.xml
    done
    touch $T/unpacked/.done
fi
# android:lStar (androidx.core) is missing from Debian's framework-res: a second framework apk
# declares it at its id in android 15.
L=$T/lstar
mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $L/res/values/attrs.xml
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -F $L/lstar.apk 2>/dev/null
args=() pkgs=()
for d in $T/unpacked/*/; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -I $L/lstar.apk \
    -S src/main/res "${args[@]}" --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_ 2> >(grep -v "ResourceType W" >&2)
top=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$T/resources.ap_
android_custom_package=app.pelnotix.player
PROPS
