#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar/ into something the JVM build can
# use, and compiles the resources with Debian's aapt (aapt1):
#  - classes.jar and libs/*.jar of each AAR into target/classes (test-only AARs: target/test-classes);
#  - the libraries' res/ copied to target/aar-res/ with the small fixes aapt1 needs;
#  - values/public.xml made from the checked-in R.java files, so the compiled resources carry their numbers;
#  - aapt writes the libraries' R classes to target/generated-sources/r and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/aar-res" "$T/app-res" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/aar-res" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

pkgs=()
resdirs=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$x"
  if [ -f "$T/aar/main/$name.aar" ]; then out="$T/classes"; else out="$T/test-classes"; fi
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  [ -f "$T/aar/main/$name.aar" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    cp -r "$x/res" "$T/aar-res/$name"
    resdirs+=("$T/aar-res/$name")
    # the checked-in androidx/recyclerview/R.java is that package's R class
    [ "$pkg" != "androidx.recyclerview" ] && pkgs+=("$pkg")
  fi
done

# aapt1 fixes, on the copies only
find "$T/aar-res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
  s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
  s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
  s/android:lStar/lStar/g;'
if ! grep -rqs '<attr name="lStar" format' "$T/aar-res"; then
  mkdir -p "$T/aar-res/lstar/values"
  printf '<resources><attr name="lStar" format="float"/></resources>\n' > "$T/aar-res/lstar/values/lstar.xml"
  resdirs+=("$T/aar-res/lstar")
fi
# aapt1 takes no forward @id/ reference to an id that a later line of the file makes
find "$T/aar-res" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i 's|"@id/|"@+id/|g'
find "$T/aar-res" -name '*.xml' -print0 | xargs -0 -r grep -lZ 'android:lStar' | xargs -0 -r sed -i 's/android:lStar/lStar/g' || true

# the app's res with a public.xml that pins the checked-in numbers
cp -r src/main/res "$T/app-res"
python3 build-tools/public_xml.py "$T/app-res" "${resdirs[@]}" > "$T/app-res/values/public.xml"

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
sargs=()
for d in "${resdirs[@]}"; do sargs+=(-S "$d"); done
first=${pkgs[0]}
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FW" \
  -S "$T/app-res" "${sargs[@]}" "${assets[@]}" \
  --custom-package "$first" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# core reads the renamed attr under its framework name, appcompat under its own
grep -rl 'int ColorStateListItem_lStar' "$T/generated-sources/r" | xargs -r sed -i \
  's/^\( *public static int \)ColorStateListItem_lStar\( = [0-9]*;\)$/&\n\1ColorStateListItem_android_lStar\2/'
