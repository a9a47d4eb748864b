#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root, after maven-dependency-plugin put the AARs
# in target/aars/{main,test}. Unpacks them, puts their classes on the class path (target/classes,
# target/test-classes), patches their res/ for Debian's older aapt, builds the R sources
# (target/generated-sources/r) and target/resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
shopt -s nullglob
T=$PWD/target
stamp=$T/test-classes/com/android/tools/test_config.properties
# Up to date when nothing it reads changed since its last full run (the stamp is written last).
if [[ -f $stamp && -z "$(find pom.xml build-tools src/main/AndroidManifest.xml src/main/res -newer "$stamp" 2>/dev/null | head -1)" ]]; then
  exit 0
fi
rm -rf "$T/aar" "$T/generated-sources/r" && mkdir -p "$T/aar" "$T/generated-sources/r"
res=() pkgs=()
for f in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  d=$T/aar/$(basename "$f" .aar) out=$T/classes
  [[ $f == */test/* ]] && out=$T/test-classes
  mkdir -p "$d" "$out" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [[ -f $j ]]; then unzip -qo "$j" -d "$out"; fi
  done
  [[ $f == */test/* || -z "$(ls -A "$d/res" 2>/dev/null)" ]] && continue
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"
mkdir -p "${stamp%/*}"
cat > "$stamp" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zalroria.sample_app
EOF
