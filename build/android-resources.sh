#!/usr/bin/env bash
# Maven's generate-sources step: does what Android's Gradle plugin does before compiling.
# Unzips each AAR that Maven copied to target/aar (target/aar-test for the tests): its classes onto
# the class path, its res to aapt. aapt packages the app's manifest, res and Capacitor's assets into
# target/resources.ap_ and generates the R classes of Capacitor and of the AARs (the app's own R is
# the committed one; res/values/public.xml pins its ids). Last, it tells Robolectric where the
# packaged app lies (com/android/tools/test_config.properties on the test class path).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || { echo "android-resources: $cap is missing: run npm install first" >&2; exit 1; }

rm -rf target/aar-x target/generated-sources/r
mkdir -p target/aar-x target/generated-sources/r target/classes target/test-classes/com/android/tools
res=()
packages=()
for aar in target/aar/*.aar target/aar-test/*.aar; do
  dir=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=target/classes
  case "$aar" in target/aar-test/*) out=target/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # Debian's aapt (v1) rejects the <id name=".."/> shorthand, and API 29's framework-res has no
    # android:lStar (core reads its own lStar in its place, see below).
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  -m -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$extra" -F target/resources.ap_

find target/generated-sources/r -name R.java -exec sed -i -E \
  's/^(\s*)public static final int ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
android_custom_package=com.valmedor.fitness
PROPS
