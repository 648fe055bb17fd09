#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR to target/aars/.
# Puts each AAR's classes.jar (and libs/*.jar) into target/classes, and runs aapt v1 over the AARs' res/ and
# the app's res/ + manifest: R.java for the app and every library package with resources, and target/resources.ap_.
set -euo pipefail
APP_PACKAGE="$1"
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "aapt.sh: installing Debian packages aapt android-framework-res" >&2
    apt-get update -q >&2 && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res >&2
  else
    echo "aapt.sh: needs: apt-get install -y aapt android-framework-res" >&2; exit 1
  fi
fi
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/aapt"
res_args=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # keep META-INF: Kotlin needs the *.kotlin_module files
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 quirks in AGP-merged AAR values: <id name=".."/> -> <item type="id" ../>,
    # and no format= on an android: attr inside <declare-styleable>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' \
      -e '/<attr [^>]*name="android:/ s/ format="[^"]*"//' {} +
    res_args+=(-S "$d/res")
  fi
  # a library's code reads its own R class only if it has resources
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # the first commit ships androidx.lifecycle.process.R itself
    [ -n "$p" ] && [ "$p" != "$APP_PACKAGE" ] && [ "$p" != androidx.lifecycle.process ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/aapt" ${extra:+--extra-packages "$extra"} \
  -F "$T/resources.ap_"
