#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that copy-dependencies left in target/aar:
# classes of the app's (aar/main) into target/classes, the tests' other ones into target/test-classes.
# Then links the app's and the libraries' resources with Debian's aapt into target/res.ap_ and
# generates the libraries' R classes (androidx.fragment.R and com.misarix.app.R are in src/main/java).
set -euo pipefail
T=target
rm -rf "$T/aar/x"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=()
pkgs=()
for f in "$T"/aar/all/*.aar; do
  n=$(basename "$f" .aar)
  d="$T/aar/x/$n"
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  out="$T/test-classes"
  [ -f "$T/aar/main/$n.aar" ] && out="$T/classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 reads no <id name="X"/> and knows no android:lStar (API 29 framework-res).
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res+=(-S "$d/res")
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  case "$p" in androidx.fragment|androidx.appcompat) ;; *) pkgs+=("$p") ;; esac
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  -J "$T/generated-sources/r" -F "$T/res.ap_" \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
