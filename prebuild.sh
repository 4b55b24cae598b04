#!/usr/bin/env bash
# Run by Maven before compiling (argument: the JDK's home). Unpacks the classes of the AARs in
# target/aars into target/classes, which is on the class path, gathers the npm packages' sources,
# makes the R classes and the resources file with Debian's aapt, and builds the stand-in icejni.
set -e
t=$PWD/target; nm=node_modules; src=$t/generated-sources/java
mkdir -p $t/aar $src $t/native $t/classes $t/test-classes/com/android/tools
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar); rm -rf $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
done
for p in i18n fetch-blob version-number video orientation image-picker idle-timer vector-icons call-detection wifi smart-barcode fs udp view-shot splash-screen; do
  cp -r $nm/react-native-$p/android/src/main/java/. $src
done
res="-S src/main/res"
for p in image-picker smart-barcode splash-screen i18n call-detection fetch-blob; do res="$res -S $nm/react-native-$p/android/src/main/res"; done
for a in facebook.react.react-native android.support.appcompat-v7 android.support.support-compat android.support.coordinatorlayout facebook.fresco.drawee facebook.fbui.textlayoutbuilder.textlayoutbuilder; do
  res="$res -S $(echo $t/aar/com.$a-[0-9]*)/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk $res \
  -J $src -F $t/app.apk --extra-packages com.imagepicker:com.reactnativecomponent.barcode:org.devio.rn.splashscreen:com.facebook.react:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:com.facebook.drawee
# cn.telrilio.a9.Manifest is the app's own, as com.example.xinge.R is
rm $src/cn/telrilio/a9/Manifest.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.telrilio.a9\n' \
  $PWD/src/main/AndroidManifest.xml $t/app.apk > $t/test-classes/com/android/tools/test_config.properties
gcc -shared -fPIC -O2 -I$1/include -I$1/include/linux stubs/icejni/icejni.c $(pkg-config --cflags --libs nice) -o $t/native/libicejni.so
