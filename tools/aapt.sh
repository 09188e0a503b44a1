#!/bin/bash
# Called by Maven at generate-sources. Unpacks the AARs that the dependency plugin copied, puts
# their classes on the class path, and links the resources of the app, of Capacitor and of each
# library with Debian's aapt: it writes the libraries' R classes (the app keeps its checked-in R)
# and the resource package, with the assets, that Robolectric loads.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets

res="-S src/main/res -S $cap/res"
pacchetti=""
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  d=${aar%.aar}
  mkdir -p $d
  unzip -qo $aar -d $d
  classi=$t/classes
  [[ $aar == $t/aar-test/* ]] && classi=$t/test-classes
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $classi; fi
done
for d in $t/aar/*/; do
  [ -d $d/res ] || continue
  # aapt v1 knows no <id name="..."/> shorthand.
  find $d/res -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
  res="$res -S $d/res"
  pacchetti="$pacchetti:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done

cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.getcapacitor.android --extra-packages "${pacchetti#:}" \
  -J $t/generated-sources/r -F $t/risorse.apk

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/risorse.apk
android_custom_package=it.talretor.app
EOF
