#!/bin/bash
# Run by Maven in initialize: unpacks the AARs copied to target/aar/{main,test} (classes onto the class
# paths, resources and assets for aapt), builds the resources apk and the libraries' R classes with aapt,
# and writes Robolectric's test config. Skipped when its inputs are unchanged.
set -e
T=target; X=$T/aar-x
sum=$( (echo "$PWD"; cat pom.xml "$0" src/main/AndroidManifest.xml; find src/main/res src/main/assets -type f 2>/dev/null | sort | xargs cat) | sha1sum)
[ "$(cat $T/android.sum 2>/dev/null)" = "$sum" ] && exit 0
rm -rf $X $T/gen $T/assets $T/classes $T/test-classes && mkdir -p $X $T/gen $T/assets $T/classes $T/test-classes/com/android/tools
res=(); pk=
for f in $T/aar/*/*.aar; do
  d=$X/$(basename $f .aar); out=$T/classes; [[ $f == $T/aar/test/* ]] && out=$T/test-classes
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  [ -d $d/assets ] && cp -r $d/assets/. $T/assets/
  if [ -f $d/res/values/values.xml ]; then
    # aapt v1 knows neither <id name=..> nor android:lStar (API 31)
    sed -i -e 's#<id name=\("[^"]*"\)#<item type="id" name=\1#g' -e '/<attr name="android:lStar"/d' $d/res/values/values.xml
  fi
  [ -n "$(ls -A $d/res 2>/dev/null)" ] && res+=(-S $d/res)
  pk=$pk:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A $T/assets -J $T/gen -F $T/resources.ap_ \
  --extra-packages $(echo ${pk#:} | tr : '\n' | sort -u | grep -vx ch.bridania.app | paste -sd:)
# the app's R is the hand-written src/main/java/ch/bridania/app/R.java
rm $T/gen/ch/bridania/app/R.java
# core reads ColorStateListItem_android_lStar: alias it to the lStar index
grep -rl 'int ColorStateListItem_lStar' $T/gen | xargs -r sed -i 's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/'
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ch.bridania.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
echo "$sum" > $T/android.sum
