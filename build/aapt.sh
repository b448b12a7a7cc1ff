#!/usr/bin/env bash
# Makes R.java for the app and every unpacked AAR that ships resources, and the binary
# resources apk Robolectric runs on. Arguments: project dir, build dir, framework-res.apk, app key.
set -euo pipefail
base=$1 target=$2 framework=$3 key=$4
# The app key overlays strings.xml's mobileAppKey: aapt takes the first -S that holds a resource.
mkdir -p "$target/app-key/values"
printf '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n    <string name="mobileAppKey">%s</string>\n</resources>\n' "$key" \
  > "$target/app-key/values/app_key.xml"
res=(-S "$target/app-key" -S "$base/src/main/res")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
packages=com.miravo.library:com.miravo.audio.library
# androidx AARs come only with the test tools; their resources clash with the support library's.
for dir in "$target"/aar/*/; do
  case $(basename "$dir") in androidx.*) continue ;; esac
  [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages="$packages:$package"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$packages"
