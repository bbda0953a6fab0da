#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the class path), then links the app's
# resources with theirs through Debian's aapt v1: R for the app and each library package, and the
# resource apk (manifest, resources, assets) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
fw=/usr/share/android-framework-res/framework-res.apk
x=target/aar-x
if [ ! -f $x/.done ] || [ pom.xml -nt $x/.done ]; then
    rm -rf $x && mkdir -p $x target/classes target/test-classes
    for aar in target/aar/*.aar; do
        d=$x/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$d"
        case $d in */androidx.test.*) out=target/test-classes ;; *) out=target/classes ;; esac
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        # aapt v1 rejects <id name=".."/>, format= on redeclared android: attrs and forward @id/ references
        [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec perl -pi -e \
            's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g; s/"\@id\//"\@+id\//g' {} +
    done
    touch $x/.done
fi
res=(-S src/main/res)
packages=co.chatsdk.ui
for d in $x/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -I $fw -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    --extra-packages "$packages" -J target/generated-sources/r -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$(pwd)/target/resources.ap_" "$(pwd)/src/main/AndroidManifest.xml" \
    > target/test-classes/com/android/tools/test_config.properties
