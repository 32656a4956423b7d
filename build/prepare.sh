#!/usr/bin/env bash
# Build step (mvn generate-sources): puts the AARs' classes into target/classes, makes R with
# Debian's aapt from the app's resources and those of the AARs that read their own R, and writes
# the file that tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  stamp=$T/aar-res/$name.done
  [ -f "$stamp" ] && continue
  (cd $T/classes && unzip -qo "../../$aar" classes.jar && jar xf classes.jar && rm classes.jar)
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    mkdir -p $T/aar-res/$name && (cd $T/aar-res/$name && unzip -qo "../../../$aar" 'res/*')
  fi
  touch "$stamp"
done
FW=/usr/share/android-framework-res/framework-res.apk
res_args=(-S src/main/res)
for lib in com.android.support.appcompat-v7-28.0.0 com.android.support.support-compat-28.0.0 com.astuetz.pagerslidingtabstrip-1.0.1; do
  [ -d $T/aar-res/$lib/res ] && res_args+=(-S $T/aar-res/$lib/res)
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res_args[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.compat:com.astuetz.pagerslidingtabstrip \
  -I $FW -F $T/valneria.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/valneria.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lib.valneria
EOF
