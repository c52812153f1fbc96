#!/bin/bash
# Unpacks the AAR libraries Maven fetched and runs aapt over the app's and their resources
# (R also for the hotspot library package, which shares the app's resources).
set -e
t=target
rm -rf $t/aar $t/generated-sources/r; mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
jarx() { unzip -qo "$1" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }
res=() pkgs=()
for a in $t/aars/all/*.aar; do
  n=$(basename $a .aar); d=$t/aar/$n
  unzip -qo $a -d $d
  if [ -f $t/aars/main/$n.aar ]; then out=$t/classes; else out=$t/test-classes; fi
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f "$j" ]; then jarx "$j" $out; fi
  done
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    res+=(-S $d/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
pkgs+=(com.gartario.hotspot)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r ${extra:+--extra-packages $extra} -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixtavan.sp2
P
