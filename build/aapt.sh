#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path
# and makes R (final ids) and the resource package with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar
mkdir -p target/classes target/test-classes target/generated-sources/r
res=()
pkgs=(fi.lanrovia.hbx.api.client fi.lanrovia.hbx.mediaplayer)
for a in "$aars"/*.aar; do
  name=$(basename "$a" .aar); d=$aars/$name
  [ -d "$d" ] && [ "$d" -nt "$a" ] || { rm -rf "$d"; unzip -qo "$a" -d "$d"; }
  case "$name" in monitor|espresso-idling-resource) out=target/test-classes ;; *) out=target/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null
  [ "$out" = target/classes ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$extra"
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=fi.lanrovia.kled
PROPS
