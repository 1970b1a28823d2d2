#!/usr/bin/env bash
# Makes R.java for the app and for every AAR with resources, and the resource package
# (target/resources.ap_) that Robolectric reads: build/aapt.sh SRC_MAIN AAR_DIR TARGET
set -euo pipefail
main=$1 aars=$2 target=$3
out="$target/generated-sources/r"
rm -rf "$out" && mkdir -p "$out" "$target/aapt"
args=(-S "$main/res")
for res in "$aars"/res/*; do args+=(-S "$res"); done
# API 29's aapt knows no microphone or camera service type: it reads the manifest without the types
# (Robolectric reads the manifest itself, types and all).
sed 's/ android:foregroundServiceType="[^"]*"//' "$main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
extra=$(grep -v '^cn\.dranora\.saas\.alphasaas$' "$aars/packages.txt" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$target/aapt/AndroidManifest.xml" "${args[@]}" -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out" -F "$target/resources.ap_"
