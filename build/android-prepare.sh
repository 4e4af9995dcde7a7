#!/usr/bin/env bash
# Puts the AARs' classes in target/classes, compiles the project's and the AARs' res/ with Debian's aapt
# into target/resources.ap_, writes R.java for abbi.io.abbisdk and the libraries' packages, and tells
# Robolectric where the tests' compiled manifest and resources are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
MANIFEST=${ANDROID_MANIFEST:-src/main/AndroidManifest.xml}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
stamp=$T/aar/.stamp
res_args=() packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
  fi
  # React Native's res/ (its dev menu and red box) is used by no code here: no resources and no R for it.
  [[ $name == react-native-* ]] && continue
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && packages+=("$pkg")
done
if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res "$MANIFEST" $T/aars -newer $T/resources.ap_ 2>/dev/null | head -1)" ]; then
  rm -rf $T/generated-sources/r/*
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$MANIFEST" -I $FRAMEWORK \
    -S src/main/res "${res_args[@]}" -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
fi
# Tests and the example run take the manifest that declares the example's activities too.
TEST_MANIFEST=example/AndroidManifest.xml
if [ ! -f $T/test-resources.ap_ ] || [ -n "$(find $TEST_MANIFEST $T/resources.ap_ -newer $T/test-resources.ap_ | head -1)" ]; then
  aapt package -f --auto-add-overlay --non-constant-id -M $TEST_MANIFEST -I $FRAMEWORK \
    -S src/main/res "${res_args[@]}" -F $T/test-resources.ap_
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$TEST_MANIFEST
android_resource_apk=$(cd "$T" && pwd)/test-resources.ap_
android_custom_package=abbi.io.abbisdk
PROPS
