#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path, links all resources with aapt into R and an .ap_,
# and makes the stand-in server's TLS keystore (target/stub.p12) for the host names in stubs/hosts.
set -e
t="${1:-target}"; rm -rf $t/aar-x; mkdir -p $t/classes $t/aar-x $t/generated-sources/r
res=(); pk=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  # aapt (v1) reads <item type="id"> where newer libraries write <id>
  [ -d "$d/res" ] && { sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml 2>/dev/null || true; res+=(-S "$d/res"); }
  pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Java packages of this project whose R the code imports (one resource set, an identical R in each)
pk+=(com.alvilix.common com.pelrinex.beauty.byted com.miremex.iosdialog com.lzy.imagepicker)
extra=$(IFS=:; echo "${pk[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.alvilix.mlearning --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.alvilix.mlearning\n' \
  "$PWD/src/main/AndroidManifest.xml" "$(cd $t && pwd)/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
# a new host name in stubs/hosts makes a new keystore
if [ ! -f $t/stub.p12 ] || [ stubs/hosts -nt $t/stub.p12 ]; then
  rm -f $t/stub.p12
  san=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -dname CN=stub -ext "SAN=$san,ip:127.0.0.1" -validity 3650 \
    -storetype PKCS12 -keystore $t/stub.p12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi
