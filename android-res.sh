#!/bin/bash
# Compile Android resources with Debian's aapt (v1) against API-29 framework-res,
# merging the res/ of every AAR copied to target/aar-files by maven-dependency-plugin, generating R.java for
# de.lorvenix and every AAR package, and putting AAR classes on the compile/test classpath (target/classes).
# usage: android-res.sh <basedir> <builddir>
set -euo pipefail
BASE=$1; OUT=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AARS=$OUT/aars
GEN=$OUT/generated-sources/r
TRES=$OUT/generated-test-resources/android
CLASSES=$OUT/classes
APK=$OUT/android/resources.ap_
mkdir -p "$GEN" "$TRES/com/android/tools" "$CLASSES" "$OUT/android"

# unzip each AAR copied by maven-dependency-plugin (target/aar-files/*.aar) into target/aars/<name>/
rm -rf "$AARS"; mkdir -p "$AARS"
for f in "$OUT"/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$AARS/$n"; unzip -q -o "$f" -d "$AARS/$n"
done
# aapt v1 rejects forward references "@id/x" to ids declared later in the same file (aapt2 allows them):
# turn them into "@+id/x" in all non-values AAR resource XML.
find "$AARS" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
# aapt v1 does not understand two things newer AGP writes into AAR values: the <id name=".."/> shorthand,
# and a format="..." on an <attr name="android:..."> inside <declare-styleable>. Rewrite both.
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e \
  's{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g; s{<attr format="[^"]*" name="(android:[^"]*)"}{<attr name="$1"}g; s{<attr name="(android:[^"]*)" format="[^"]*"}{<attr name="$1"}g'

resargs=(-S "$BASE/src/main/res")
supportres=()
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    case "$pkg" in
      android.support.*)
        # old support library (pulled in by material-dialogs 0.9.x). Its attrs are all defined again by androidx
        # and aapt v1 rejects duplicate enum/flag attr definitions, so drop the support copies of <attr> definitions
        # (styleables keep plain references) and add its res LAST, i.e. lowest priority: androidx wins all
        # duplicates, support-only drawables/layouts still exist for the support R class.
        find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0777 -pi -e '
          s{(<declare-styleable\b.*?</declare-styleable>)}{ my $x = $1;
             $x =~ s{<attr\b[^>]*?name="([^"]+)"[^>]*?/>}{<sattr name="$1"/>}g;
             $x =~ s{<attr\b[^>]*?name="([^"]+)"[^>]*?>.*?</attr>}{<sattr name="$1"/>}gs; $x }gse;
          s{<attr\b[^>]*?/>}{}g; s{<attr\b[^>]*?>.*?</attr>}{}gs; s{<sattr }{<attr }g'
        supportres+=(-S "$d/res")
        pkgs+=("$pkg") ;;
      *)
        resargs+=(-S "$d/res")
        pkgs+=("$pkg") ;;
    esac
  fi
  # AAR code: classes.jar (+ libs/*.jar) unpacked into target/classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$CLASSES"
  done
done
# test-only AARs (in aar-test-files but not in aar-files): classes.jar -> target/test-classes
mkdir -p "$OUT/test-classes"
for f in "$OUT"/aar-test-files/*.aar; do
  [ -e "$OUT/aar-files/$(basename "$f")" ] && continue
  unzip -qq -o "$f" classes.jar -d "$OUT/android/tmp" && unzip -qq -o "$OUT/android/tmp/classes.jar" -d "$OUT/test-classes"
  rm -rf "$OUT/android/tmp"
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^de\.lorvenix$' | paste -sd: -)

# assets: the app's own, plus the page libraries unpacked from their webjars under the names WebViewCofigurer lists
ASSETS=$OUT/assets; W=$OUT/webjars/META-INF/resources/webjars
rm -rf "$ASSETS"; mkdir -p "$ASSETS"; cp -r "$BASE/src/main/assets/." "$ASSETS"
cp "$W/jquery/2.2.0/jquery.min.js" "$ASSETS/jquery-2.2.0.min.js"
cp "$W/jquery-mobile/1.4.5/jquery.mobile.min.css" "$ASSETS/jquery.mobile-1.4.5.min.css"
cp "$W/jquery-mobile/1.4.5/jquery.mobile.min.js" "$ASSETS/jquery.mobile-1.4.5.min.js"
cp "$W/jquery-ui-touch-punch/0.2.3/jquery.ui.touch-punch.min.js" "$ASSETS/jquery.ui.touch-punch.min.js"
assets=(-A "$ASSETS")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${resargs[@]}" "${supportres[@]}" \
  "${assets[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$APK"

# tell Robolectric where the binary resources are (read by DefaultManifestFactory)
cat > "$TRES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=de.lorvenix
PROPS
