#!/usr/bin/env bash
# Build step of pom.xml (generate-sources): what the Android Gradle plugin would do for this app.
#  1. copies src/main/java, less the files listed in build/excluded-sources.txt, to target/included-sources;
#  2. puts the classes of every AAR that Maven copied to target/aar-files on the class path (target/classes);
#  3. packages AndroidManifest.xml, src/main/res, src/main/assets and the AARs' res with Debian's aapt into
#     target/app.apk (loaded by Robolectric) and writes the R classes of the AARs' own packages.
# The given R.java of com.evmedex.im stays; build/public_xml.py pins its ids in the packaged res.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. the sources in the build
rm -rf "$T/included-sources" && mkdir -p "$T/included-sources"
grep -v '^\s*\(#\|$\)' build/excluded-sources.txt | sed 's|^|./|' > "$T/excluded.txt" || true
tar -C src/main/java -cf - --exclude-from="$T/excluded.txt" . | tar -C "$T/included-sources" -xf -

# 2. AAR classes (each AAR unpacked once to target/aars/<name>)
mkdir -p "$T/classes" "$T/aars"
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "$T/aars/$name" ] && continue
  unzip -qo "$aar" -d "$T/aars/$name"
  for jar in "$T/aars/$name/classes.jar" "$T"/aars/"$name"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*' || [ $? = 11 ]
    # Kotlin finds a library's top-level functions (e.g. viewModelScope) through its META-INF/*.kotlin_module.
    unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$T/classes" || [ $? = 11 ]
  done
done

# 3. resources
res_args=()
packages=()
rm -rf "$T/aar-res" && mkdir -p "$T/aar-res"
for dir in "$T"/aars/*/; do
  name=$(basename "$dir")
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    # Debian's aapt (API 29) reads neither <id name=".."/> in values, a new format for a framework attribute,
    # an @id/ that no file declares with @+id/, nor attributes newer than API 29.
    find "$T/aar-res/$name" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<id name="\([^"]*\)"></id>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    find "$T/aar-res/$name" -path '*/layout*/*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
    find "$T/aar-res/$name" -name '*.xml' -exec sed -i -e 's| android:lStar="[^"]*"||g' \
      -e '/<item name="android:lStar"/d' -e '/<attr name="android:lStar"/d' {} +
    rm -rf "$T"/aar-res/"$name"/*-v3[1-9] "$T"/aar-res/"$name"/*-v3[1-9]-*
    res_args+=(-S "$T/aar-res/$name")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.evmedex\.im$' | paste -sd: -)
rm -rf "$T/generated-sources/aapt" && mkdir -p "$T/generated-sources/aapt"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# The app's res with a values/public.xml that pins the ids of the given R.java.
rm -rf "$T/res" && cp -r src/main/res "$T/res"
python3 build/public_xml.py src/main/java/com/evmedex/im/R.java src/main/res "$T/res/values/public.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S "$T/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" -F "$T/app.apk"
# The app's own R is the given one.
rm -f "$T/generated-sources/aapt/com/evmedex/im/R.java"
