#!/usr/bin/env bash
# Creates the TLS key store and trust store of the stand-in news server for tests/local runs: certs.sh <outdir>
set -euo pipefail
out="${1:?usage: certs.sh <outdir>}"
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
run() { local log; if ! log=$("$@" 2>&1); then echo "$log" >&2; exit 1; fi; }
rm -f "$out/server.p12" "$out/news.pem" "$out/truststore.p12.tmp"
run keytool -genkeypair -alias news -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=news.example" \
    -ext "SAN=DNS:news.example,DNS:*.news.example" -storetype PKCS12 -keystore "$out/server.p12" \
    -storepass changeit -keypass changeit
run keytool -exportcert -rfc -alias news -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit \
    -file "$out/news.pem"
run keytool -importcert -noprompt -alias news -file "$out/news.pem" -keystore "$out/truststore.p12.tmp" \
    -storetype PKCS12 -storepass changeit
mv "$out/truststore.p12.tmp" "$out/truststore.p12"
