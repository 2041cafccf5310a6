#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/aars into what a plain JVM build can use:
#  - every AAR's classes.jar and libs/*.jar unpacked into target/aar-classes (a class-path folder);
#  - the app's manifest, res and assets, with every AAR's res, compiled by aapt into one resources package,
#    and R.java for net.zalledor.android, net.zalledor.design and each AAR package that has resources;
#  - com/android/tools/test_config.properties, by which Robolectric finds that package.
# Usage: prepare-android.sh BASEDIR BUILDDIR
set -euo pipefail
base=$1; out=$2
framework=/usr/share/android-framework-res/framework-res.apk
classes=$out/aar-classes; aars=$out/aar; gen=$out/generated-sources/r; apk=$out/android/resources.ap_
stamp=$classes/.unpacked

if [ ! -f "$stamp" ] || [ -n "$(find "$out/aars" -newer "$stamp" -name '*.aar' | head -1)" ]; then
  rm -rf "$classes" "$aars"; mkdir -p "$classes" "$aars"
  for f in "$out"/aars/*.aar; do
    name=$(basename "$f" .aar); dir=$aars/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$f")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$classes" && jar xf "$j")
    done
  done
  rm -rf "$classes/META-INF/MANIFEST.MF"
  # Resources that framework-res (API 29) cannot compile, and that no job reads: qualifiers past
  # v29 and attributes the API 29 framework lacks; aapt2's <id> tags become aapt's <item type="id">.
  find "$aars" -path '*/res/*' -type d -regextype posix-extended -regex '.*-v(3[0-9])(-.*)?$' -prune -exec rm -rf {} +
  find "$aars" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e '/android:lStar/d' -e '/<attr name="lStar"/d' \
    -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
  touch "$stamp"
fi

packages=net.zalledor.design
res=(-S "$base/src/main/res")
for dir in "$aars"/*/; do
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages=$packages:$pkg
  fi
done
# The app's assets (the legal pages and the licences) go into the same package.
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" -I "$framework" \
  -J "$gen" -F "$apk" --extra-packages "$packages" --min-sdk-version 26 --target-sdk-version 34

config=$out/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$config")"
cat > "$config" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=net.zalledor.android
PROPS
