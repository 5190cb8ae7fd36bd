#!/usr/bin/env bash
# What the Android Gradle plugin does for this app, for Maven: puts the AARs' classes on the class
# path, links the app's, Capacitor's and the AARs' resources with Debian's aapt into a resource APK
# and the libraries' R classes, and tells Robolectric where the manifest, assets and APK are.
set -euo pipefail
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm ci --no-audit --no-fund
rm -rf "$t/aar" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
  done
  [ -d "$d/res" ] || continue
  # aapt1 does not know the <id/> tag of newer AARs
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$t/assets" -I "$t/android-all.jar" \
  -J "$t/generated-sources/r" --extra-packages "$pkgs" -F "$t/resources.ap_"
# the app's R and androidx.viewpager's R are the committed ones
rm -f "$t/generated-sources/r/com/prinolor/app/R.java" "$t/generated-sources/r/androidx/viewpager/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.prinolor.app
PROPS
