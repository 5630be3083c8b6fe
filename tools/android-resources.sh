#!/usr/bin/env bash
# Run by pom.xml in generate-sources: unpacks the AARs' classes, builds the resource apk and the
# libraries' R classes with Debian's aapt, keeps R.java's ids, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/res-libs" "$target/res-app" "$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" "$target/res-libs" "$target/generated-sources/aapt"

resources=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    unzip -qo "$aar" -d "$dir"
    dest=$target/classes
    [[ $name == monitor-* ]] && dest=$target/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads neither aapt2's short ids nor framework attrs newer than API 29
        cp -r "$dir/res" "$target/res-libs/$name"
        find "$target/res-libs/$name" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
            -e 's#android:lStar=#app_lStar_unused=#g' {} +
        resources+=(-S "$target/res-libs/$name")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# The hand-written R.java holds the app's ids: aapt keeps them through public.xml
cp -r src/main/res "$target/res-app"
python3 - "$target/res-app/values/public.xml" <<'PY'
import re, sys
source = open("src/main/java/com/leo/reproductor/R.java").read()
rows = []
for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", source, re.S):
    for name, value in re.findall(r"int (\w+) = (\d+);", body):
        rows.append(f'    <public type="{kind}" name="{name}" id="0x{int(value):08x}"/>')
open(sys.argv[1], "w").write("<resources>\n" + "\n".join(rows) + "\n</resources>\n")
PY

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S "$target/res-app" "${resources[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" --output-text-symbols "$target" -F "$target/xplay-resources.ap_"
rm -f "$target/generated-sources/aapt/com/leo/reproductor/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/xplay-resources.ap_
android_custom_package=com.leo.reproductor
PROPS

# The web stand-in's certificate, for 127.0.0.1 (stubs/ holds the server; the test JVM trusts it)
if [ ! -f "$target/xplay-web.p12" ]; then
    keytool -genkeypair -alias xplay-web -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$target/xplay-web.p12" \
        -storepass xplay-web -keypass xplay-web >/dev/null 2>&1
fi
