#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path (target/classes; androidx.test's monitor into target/test-classes), and
# runs Debian's aapt to make R (target/generated-sources/r) and target/resources.ap_ for Robolectric.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # unpack AAR_FILE CLASSES_DIR (again when the AAR has changed since the last unpack)
  local d=${1%.aar} stamp="$2/.aar-$(basename "${1%.aar}")" sum
  sum=$(md5sum < "$1")
  [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$sum" ] && return 0
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  # Debian's framework-res is Android 10's: it lacks android:lStar (API 31), which androidx.core
  # names in a styleable; the AAR's own lStar attribute stays.
  [ -f "$d/res/values/values.xml" ] && sed -i '/name="android:lStar"/d' "$d/res/values/values.xml"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
  done
  echo "$sum" > "$stamp"
}
for f in "$T"/aar/*.aar; do unpack "$f" "$T/classes"; done
for f in "$T"/test-aar/*.aar; do [ -f "$f" ] && unpack "$f" "$T/test-classes"; done

res=(-S src/main/res)
pkgs=()
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -m -M src/main/AndroidManifest.xml "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"
