#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aars: their classes go to
# target/classes, their resources are linked with the app's own by Debian's aapt, and Robolectric
# is told where the result lies. The committed R.java stays the app's only com.galdalio.driver.R.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar" "$target/r"
mkdir -p "$target/aar" "$target/r" "$target/classes" "$target/test-classes/com/android/tools"
resources=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$target/aar/$name" 2>/dev/null || true
  [ -f "$target/aar/$name/classes.jar" ] && unzip -q -o "$target/aar/$name/classes.jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null || true
  if [ -d "$target/aar/$name/res" ]; then
    # Debian's aapt (Android 10) knows neither <id name="x"/> nor the android:lStar attribute.
    find "$target/aar/$name/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    resources+=(-S "$target/aar/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar/$name/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" -J "$target/r"
rm "$target/r/com/galdalio/driver/R.java"
find "$target/r" -name R.java > "$target/r/sources"
javac -nowarn -d "$target/classes" @"$target/r/sources"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.galdalio.driver
PROPERTIES
