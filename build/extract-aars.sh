#!/usr/bin/env bash
# Unpacks the AARs that the root build copied into $1/dl: their classes (classes.jar and libs/*.jar)
# are merged into $1/aars.jar, the one jar the app module puts on its class path; their resources
# go to $1/res/<aar>/ and their package names to $1/packages.txt, for aapt (build/aapt.sh).
# The Java sources of react-native-splash-screen go to $1/splashscreen/java.
set -euo pipefail
dir=$1
stamp="$dir/aars.jar"
# Unpacked again whenever the list of AARs changes.
list=$(ls -l "$dir"/dl/*.aar | awk '{print $5, $NF}')
if [ -f "$stamp" ] && [ "$list" = "$(cat "$dir/aars.list" 2>/dev/null)" ]; then
  exit 0
fi
rm -rf "$dir/classes" "$dir/res" "$dir/packages.txt" "$stamp"
mkdir -p "$dir/classes" "$dir/res"
: > "$dir/packages.txt"
tmp=$(mktemp -d)
for aar in "$dir"/dl/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$tmp/x" && mkdir -p "$tmp/x"
  unzip -q -o "$aar" -d "$tmp/x"
  for jar in "$tmp/x/classes.jar" "$tmp"/x/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dir/classes" -x 'META-INF/*' || true
  done
  if [ -d "$tmp/x/res" ] && [ -n "$(ls -A "$tmp/x/res")" ]; then
    cp -r "$tmp/x/res" "$dir/res/$name"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/x/AndroidManifest.xml" | head -1 >> "$dir/packages.txt"
  fi
done
# react-native-splash-screen comes from npm as Java sources and resources.
(cd "$tmp" && npm pack -q react-native-splash-screen@3.3.0 >/dev/null && tar xzf react-native-splash-screen-3.3.0.tgz)
rm -rf "$dir/splashscreen" && mv "$tmp/package/android/src/main" "$dir/splashscreen"
cp -r "$dir/splashscreen/res" "$dir/res/react-native-splash-screen"
# Its refs.xml aliases layout/launch_screen, which the app's own layout replaces.
rm "$dir/res/react-native-splash-screen/values/refs.xml"
echo org.devio.rn.splashscreen >> "$dir/packages.txt"
rm -rf "$tmp"
# Debian's aapt (API 29) reads neither <id name="x"/> in values files nor core's android:lStar.
find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#android:lStar#lStar#g' {} +
if grep -rqs 'name="lStar"' "$dir"/res/*/values/values.xml; then :; else
  mkdir -p "$dir/res/zz-local/values"
  echo '<resources><attr name="lStar" format="float"/></resources>' > "$dir/res/zz-local/values/values.xml"
fi
(cd "$dir/classes" && jar cf "$stamp" .)
echo "$list" > "$dir/aars.list"
