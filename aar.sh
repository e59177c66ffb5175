#!/usr/bin/env bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
#  1. explodes each AAR; classes.jar + libs/*.jar are unzipped into target/classes (test-only AARs:
#     target/test-classes), which puts them on the compile and test class path
#  2. links src/main/res with every AAR's res/ using Debian's aapt (v1) against framework-res (API 29):
#     target/generated-sources/r/**/R.java for the app and every library package, target/resources.ap_
#  3. writes com/android/tools/test_config.properties so Robolectric finds manifest + resources
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
pkg() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP=$(pkg src/main/AndroidManifest.xml)
RES=(-S src/main/res); PKGS=(); ASSETS=()
for scope in main test; do
  out=$B/classes; [ $scope = test ] && out=$B/test-classes
  mkdir -p "$out"
  for aar in "$B"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"; rm "$aar"  # next build copies the current set again
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    [ $scope = main ] || continue
    # library assets too (pdfbox-android reads its fonts and glyph lists from the app's assets)
    [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
    if [ -d "$d/res" ]; then
      RES+=(-S "$d/res")
      # aapt v1 rejects a format on a framework attr inside <declare-styleable> (constraintlayout 2.x has them)
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      # nor a layout that names an id before it is declared (material 1.4)
      find "$d/res" -path '*/layout*/*.xml' -exec sed -i -E 's/"@id\//"@+id\//g' {} +
      # nor the short <id name="…"/> form (lifecycle, savedstate 2.3+)
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    fi
    # an R class for every library whose code uses one (empty R.txt: it does not)
    if [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; then PKGS+=("$(pkg "$d/AndroidManifest.xml")"); fi
  done
done
[ -d src/main/assets ] && ASSETS=(-A src/main/assets "${ASSETS[@]}")
rm -rf "$B/generated-sources/r"; mkdir -p "$B/generated-sources/r"
aapt package -f -m --no-crunch --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP" | sort -u | paste -sd:)" \
  -J "$B/generated-sources/r" -F "$B/resources.ap_" || {
  echo "aar.sh: aapt failed. 'First type is not attr!' = type 0x01 would hold something other than attr:" \
       "once attr is pinned elsewhere in public.xml, pin every resource type (one <public> each), none at 0x01." >&2
  exit 1; }
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=$APP
PROPS
