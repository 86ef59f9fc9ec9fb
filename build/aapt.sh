#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test},
# then runs Debian's aapt over the app's resources and the AARs' resources:
# it writes R.java for the app's package and every AAR package that has resources,
# and the resource package (.ap_, with assets) that Robolectric reads.
set -euo pipefail
rpkg="$1"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
for scope in main test; do
  rm -rf "$t/aar/unpacked/$scope"; mkdir -p "$t/aar/unpacked/$scope"
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$t/aar/unpacked/$scope/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
  done
done
res=(-S src/main/res)
pkgs=(com.melvero.auth0)
for d in "$t"/aar/unpacked/main/*/; do
  if [ -d "$d/res" ]; then
    # aapt2-only form of an id declaration
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$t/generated-sources/aapt" "$t/android"
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$fw" "${res[@]}" "${assets[@]}" \
  --custom-package "$rpkg" --extra-packages "$extra" \
  -J "$t/generated-sources/aapt" -F "$t/android/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/android/resources.ap_
android_custom_package=$rpkg
PROPS
