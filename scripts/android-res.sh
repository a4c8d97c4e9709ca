#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): unpacks the AARs that Maven copied to target/aar,
# makes R.java for the app and its libraries with Debian's aapt, writes Robolectric's
# test_config.properties and the backend stand-in's TLS key. $1: the key store's password.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/backend"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-unpacked/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
    done
  fi
  case "$(basename "$aar")" in androidx.*) continue ;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the project holds its own com.alvonia.wpoconnect.Manifest
rm -f "$t/generated-sources/r/com/alvonia/wpoconnect/Manifest.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.alvonia.wpoconnect
PROPS
[ -f "$t/backend/backend.jks" ] || keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 \
  -keystore "$t/backend/backend.jks" -storepass "$1" -keypass "$1" -dname CN=backend.example -validity 3650 \
  -ext SAN=dns:api.example,dns:backend.example,dns:api.connect.example,dns:service.example,dns:faq.service.example,dns:sms-gateway.example,dns:reports.example \
  >/dev/null 2>&1
