#!/usr/bin/env bash
# Runs in Maven's initialize phase, after the AARs are copied to target/aars:
# 1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, since Maven puts no AAR
#    on a class path;
# 2. packages the test manifest (the app's, plus the activity that Compose's ui-test-manifest
#    declares), src/main/res, src/main/assets and every AAR's res/ and assets/ with
#    Debian's aapt into target/resources.ap_, writing the libraries' R classes to
#    target/generated-sources/r (the app's own R.java is a source file and stays);
# 3. writes com/android/tools/test_config.properties, by which Robolectric finds the manifest and
#    the packaged resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/aar-res" "$target/test-classes/com/android/tools"
packages=()
res_args=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out="$target/aar-res/$name"
  if [ ! -f "$out/.done" ] || [ "$aar" -nt "$out/.done" ]; then
    rm -rf "$out"; mkdir -p "$out"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' 'AndroidManifest.xml' -d "$out" 2>/dev/null || true
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' -d "$target/classes" 2>/dev/null || true
    done
    rm -rf "$out"/classes.jar "$out"/libs
    if [ -d "$out/res" ]; then
      # aapt (Android 10) knows no attributes newer than API 29, nor aapt2's <id name="x"/> form.
      find "$out/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    fi
    touch "$out/.done"
  fi
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res_args+=(-S "$out/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
# One assets folder: the app's and every AAR's (PdfBox-Android reads its fonts and maps from them).
assets="$target/merged-assets"
rm -rf "$assets"; mkdir -p "$assets"
for dir in "$target"/aar-res/*/assets "$base/src/main/assets"; do
  [ -d "$dir" ] && cp -r "$dir"/. "$assets"/
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
# The test manifest: the app's, plus the activity that Compose's createComposeRule launches.
# Robolectric reads the manifest packaged in resources.ap_, so this is the one packaged.
mkdir -p "$target/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$base/src/main/AndroidManifest.xml" > "$target/test-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$target/test-manifest/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$assets" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# The app's R.java is the committed source; its ids are pinned by res/values/public.xml.
rm -f "$gen/com/calletor/klipsilo/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/test-manifest/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calletor.klipsilo
PROPS
