#!/usr/bin/env bash
# Maven reads no AARs: unpack the support library's classes into target/classes (as an APK would
# hold them), make R and the resource APK with aapt, and point Robolectric at them.
set -euo pipefail
repo=$1 version=$2
base=$(cd "$(dirname "$0")/.." && pwd)
out=$base/target
mkdir -p "$out/classes" "$out/aar" "$out/generated-sources/r" "$out/res-apk" "$out/test-classes/com/android/tools"

aars="localbroadcastmanager support-compat recyclerview-v7 appcompat-v7 support-core-ui support-core-utils
  customview support-vector-drawable animated-vector-drawable interpolator viewpager coordinatorlayout
  drawerlayout cursoradapter versionedparcelable"
res=() packages=()
for name in $aars; do
  dir=$out/aar/$name
  unzip -oq "$repo/com/android/support/$name/$version/$name-$version.aar" -d "$dir"
  unzip -oq "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for name in collections support-annotations; do
  unzip -oq "$repo/com/android/support/$name/$version/$name-$version.jar" -d "$out/classes" -x 'META-INF/*'
done
unzip -oq "$repo/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" classes.jar -d "$out/aar/monitor"
cp "$out/aar/monitor/classes.jar" "$out/aar/monitor.jar"

manifest=$base/src/main/AndroidManifest.xml
assets=$base/src/main/assets
mkdir -p "$assets"
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M "$manifest" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/res-apk/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/res-apk/resources.ap_
android_merged_manifest=$manifest
android_merged_assets=$assets
android_custom_package=com.ixrovo.myapp
PROPS
