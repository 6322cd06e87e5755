#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) after the AARs are copied to target/aars:
# puts each AAR's classes on the class paths (test-only AARs on the test class path only) and
# compiles the app's manifest and assets with every AAR's resources into R classes and one
# resource apk with Debian's aapt, then tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# unzip warns, and may exit 11, when the excluded manifest isn't there.
unjar() { unzip -qo "$1" -d "$2" -x META-INF/MANIFEST.MF 2>/dev/null || [ $? -eq 11 ]; }

res=()
pkgs=()
for aar in "$T"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    out=$T/test-classes
    [ -e "$T/aars/main/$name.aar" ] && out=$T/classes
    d=$T/aar/$name
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$out"
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unjar "$jar" "$out"; done
    [ -d "$d/res" ] || continue
    # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31, missing from framework-res).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${app_res[@]}" "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.melvora.app
PROPS
