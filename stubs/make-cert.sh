#!/bin/bash
# Stand-in for the app's remote servers (stubs/): makes the stand-in's TLS certificate.
# Usage: bash stubs/make-cert.sh <outdir>  ->  <outdir>/server.p12 (key pair) and <outdir>/trust.p12
# (trust store holding that certificate), both PKCS12, password changeit. Does nothing when both exist.
set -e
out="${1:?usage: make-cert.sh <outdir>}"
[ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.cer"
# every host name in stubs/hosts (the names the app uses)
hosts=$(grep -v '^#' "$(dirname "$0")/hosts" | tr -s ' \t' '\n' | grep -v '^127\.' | grep -v '^$' | sort -u)
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=stand-in" -ext "SAN=$san" -ext "EKU=serverAuth" \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stand-in -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias stand-in -file "$out/server.cer" \
  -storetype PKCS12 -keystore "$out/trust.p12" -storepass changeit >/dev/null 2>&1
rm -f "$out/server.cer"
