#!/bin/bash
# Run by Maven (exec-maven-plugin) after it copies the AARs to target/aar and target/aar-test: unpacks
# their classes onto the class paths and links the app's resources with Debian's aapt for Robolectric.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x/ids/values gen classes test-classes/com/android/tools
for a in aar-test/*.aar; do unzip -qo "$a" classes.jar -d aar-x/t && unzip -qo aar-x/t/classes.jar -d test-classes; done
res=() pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar) && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$d/AndroidManifest.xml")")
    awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' "$d/R.txt" >> aar-x/ids.txt
  fi
done
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/' aar-x/*/res/values*/*.xml
(echo '<resources>' && sort -u aar-x/ids.txt && echo '</resources>') > aar-x/ids/values/ids.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  "${res[@]}" -S aar-x/ids -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F app.ap_
rm gen/com/velvaria/app/R.java
javac -d classes $(find gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.velvaria.app\n' \
  "$PWD/app.ap_" "$PWD/../src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
