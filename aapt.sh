#!/bin/sh
# Build step (called by pom.xml): Debian's aapt merges the app's resources with those of the AARs
# unpacked in $1, writes R for the app and each library package, and the resource APK that
# Robolectric loads. The support libraries' res come first: aapt lets the first -S win a clash.
set -e
aars=$1; framework=$2; out=$3
apk=$out/robolectric/resources.ap_
if [ -f "$apk" ] && [ -f "$out/generated-sources/r/com/miverel/esafeme/loneworker/R.java" ] \
   && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer "$apk" | head -n 1)" ]; then
    exit 0
fi
res=""; packages=""
for d in $(ls -d "$aars"/com.android.support.* 2>/dev/null) $(ls -d "$aars"/* | grep -v '/com\.android\.support\.'); do
    [ -d "$d/res" ] && res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && packages="$packages${packages:+:}$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res $res -A src/main/assets --extra-packages "$packages" \
    -J "$out/generated-sources/r" -F "$apk"
