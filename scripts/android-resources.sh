#!/usr/bin/env bash
# Build step (exec-maven-plugin, phase generate-sources): makes the AARs usable and runs aapt.
# - unpacks each AAR of target/aar, puts its classes (and libs/*.jar) into target/classes,
#   collects its res/ folder and the package of its manifest;
# - runs aapt over src/main/res and the AARs' res, giving R for com.evnedex.tmplus, the
#   AARs' packages, com.tm.view, com.tm and android.support.v4, and target/resources.ap_ for
#   Robolectric;
# - unpacks the test AARs (target/test-aar) into target/test-classes and writes
#   Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
main="$base/src/main"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-unpacked"

unpack_classes() { # aar, folder for its classes
  local aar=$1 dest=$2 dir
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$dest" -x "META-INF/*" 2>/dev/null || true
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'; done
  echo "$dir"
}

res_args=()
sums=()
packages=()
for aar in "$target"/aar/*.aar; do
  [ -f "$aar" ] || continue
  dir=$(unpack_classes "$aar" "$target/classes")
  # an androidx AAR whose resources are the same files as a support library's is given once:
  # aapt stops on the same attr defined twice
  sum=$( [ -d "$dir/res" ] && cd "$dir/res" && find . -type f | sort | xargs -r sha1sum | sha1sum || true)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ " ${sums[*]} " != *" ${sum%% *} "* ]]; then
    res_args+=(-S "$dir/res"); sums+=("${sum%% *}")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in "$target"/test-aar/*.aar; do
  [ -f "$aar" ] || continue
  unpack_classes "$aar" "$target/test-classes" >/dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" \
  -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "${extra}:com.tm.view:com.tm:android.support.v4"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.evnedex.tmplus
PROPS
