#!/usr/bin/env bash
# Run by Maven (generate-sources): AAR classes -> target/classes or test-classes; aapt makes R for the app,
# app.opvtwo.android and each AAR with res (same ids), and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aarx" "$T/generated-sources/r"
mkdir -p "$T/aarx" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
S=() P=(app.opvtwo.android)
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  d="$T/aarx/$scope/$(basename "$aar" .aar)"
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  out="$T/classes"; [ "$scope" = compile ] || out="$T/test-classes"
  unzip -qo "$d/classes.jar" -d "$out"
  if [ "$scope" = compile ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
	S+=(-S "$d/res")
	P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
