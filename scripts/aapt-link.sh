#!/usr/bin/env bash
# Links the app's resources with those of its AARs by Debian's aapt (v1), writing every R.java (-m, one per package),
# target/resources.ap_ and the test_config.properties through which Robolectric finds the manifest and resources.
#   aapt-link.sh APP_DIR AAR_DIR
set -euo pipefail
app=$(cd "$1" && pwd) aars=$2
target="$app/target" fw=/usr/share/android-framework-res/framework-res.apk
"$(dirname "$0")/unpack-aars.sh" "$aars" res "$target/aars"
aapt package -f -x -M "$(dirname "$0")/framework-stub/AndroidManifest.xml" -S "$(dirname "$0")/framework-stub/res" \
  -I "$fw" -F "$target/framework-stub.apk"
res=(-S "$app/src/main/res") packages=()
for dir in "$target"/aars/*/; do
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$app/src/main/AndroidManifest.xml" \
  -I "$fw" -I "$target/framework-stub.apk" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" 2>&1 | grep -v -e 'ResourceType W' -e 'Package not found for resource' >&2 || true
[ -f "$target/generated-sources/r/com/norronix/app/R.java" ] || { echo "aapt-link: no R.java for com.norronix.app" >&2; exit 1; }
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.norronix.app
PROPS
