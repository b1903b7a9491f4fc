#!/bin/bash
# Unpacks AARs, generates library R classes and target/resources.ap_ (aapt), test config, hosts and TLS stores.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD T=$PWD/target
# Names of the stand-in servers the tests resolve to 127.0.0.1 (edit here only).
STANDIN_HOSTS=(content.example content-host.example docs.example media.example media.sibling-catalog.example
  proxy.example reader.example updates.example your-project.supabase.example media.fhl.net)

X=$T/aar/x GEN=$T/generated-sources/r
mkdir -p "$T/classes" "$T/test-classes" "$X"

unpack() { # aar dest
  local n; n=$(basename "$1" .aar); local d=$X/$n
  mkdir -p "$d/cls" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$d/cls"; done
  rm -f "$d/cls/META-INF/MANIFEST.MF"
  for m in "$d"/cls/META-INF/*.kotlin_module; do [ -f "$m" ] && mv "$m" "$d/cls/META-INF/$n-$(basename "$m")"; done
  cp -r "$d/cls/." "$2/"
}

stamp=$( (cd "$T/aar" && ls -l main test) | md5sum | cut -d' ' -f1)
if [ "$(cat "$T/aar.stamp" 2>/dev/null)" != "$stamp" ]; then
  for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes"; done
  for a in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
  done
  echo "$stamp" > "$T/aar.stamp"
else
  for a in "$T"/aar/main/*.aar; do n=$(basename "$a" .aar); mkdir -p "$X/$n"; unzip -qo "$a" 'res/*' R.txt AndroidManifest.xml -d "$X/$n" 2>/dev/null || true; done
fi

RES=() PKGS=()
for a in "$T"/aar/main/*.aar; do
  d=$X/$(basename "$a" .aar)
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
    RES+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.ap_"
rm -f "$GEN/app/elvarix/chadao/R.java"

mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.elvarix.chadao\n' \
  "$ROOT/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

HOST=$(hostname 2>/dev/null || cat /etc/hostname)
hosts="127.0.0.1 localhost $HOST ${STANDIN_HOSTS[*]}"
if [ "$(cat "$T/hosts" 2>/dev/null)" != "$hosts" ] || [ ! -f "$T/standin-trust.p12" ]; then
  echo "$hosts" > "$T/hosts"
  san=$(printf 'dns:%s,' "${STANDIN_HOSTS[@]}" localhost)ip:127.0.0.1
  rm -f "$T/server.p12" "$T/standin-trust.p12" "$T/standin.cer"
  K=(-storepass changeit -storetype PKCS12)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$san" \
    -keystore "$T/server.p12" -keypass changeit "${K[@]}" >/dev/null 2>&1
  keytool -exportcert -alias standin -keystore "$T/server.p12" "${K[@]}" -file "$T/standin.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file "$T/standin.cer" -keystore "$T/standin-trust.p12" "${K[@]}" >/dev/null 2>&1
fi
