#!/usr/bin/env bash
# The Android part of the Maven build, run by it in generate-sources: unpacks the androidx AARs
# that maven-dependency-plugin copied onto the class paths, links the app's and the AARs'
# resources with aapt2 against Debian's framework-res.apk (resources.ap_ and the libraries' R
# classes), tells Robolectric where they are, and builds the stand-in native core for this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aarx" "$T/res-flat" "$T/generated-sources/r"
mkdir -p "$T/aarx" "$T/res-flat" "$T/generated-sources/r" "$T/native" "$T/classes" \
  "$T/test-classes/com/android/tools"

unpack() { # $1: main or test, $2: the classes folder
  for f in "$T/aar/$1"/*; do
    local jars=$f
    if [[ $f == *.aar ]]; then
      local d=$T/aarx/$1/$(basename "${f%.aar}")
      mkdir -p "$d" && unzip -qo "$f" -d "$d"
      jars=$(ls "$d/classes.jar" "$d"/libs/*.jar 2>/dev/null || true)
    fi
    for j in $jars; do
      unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' \
        'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class' >/dev/null 2>&1
    done
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

overlays=() pkgs=()
for d in "$T"/aarx/main/*/; do
  [ -d "$d/res" ] || continue
  # framework-res.apk is API 29: it has no android:lStar (API 31), which core names.
  grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/android:lStar/d' || true
  aapt2 compile --dir "$d/res" -o "$T/res-flat/$(basename "$d").zip"
  overlays+=(-R "$T/res-flat/$(basename "$d").zip")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"
aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --non-final-ids --stable-ids android/stable-ids.txt \
  --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  "${overlays[@]}" -R "$T/res-flat/app.zip"

# The app's R.java is checked in: its ids must be the ones aapt2 gave.
gen=$T/generated-sources/r/ru/belrelix/tenvault/R.java
grep -o '[a-z_]* = 0x7f[0-9a-f]*' src/main/java/ru/belrelix/tenvault/R.java | while read -r line; do
  grep -q "int ${line// /};" "$gen" || { echo "R.java: $line differs from aapt2's ids" >&2; exit 1; }
done
rm "$gen"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ru.belrelix.tenvault
PROPS

gcc -shared -fPIC -O2 -o "$T/native/libtenvault_ffi.so" stubs/native/tenvault_ffi.c -lsodium -lcjson
