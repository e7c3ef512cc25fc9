#!/bin/sh
# Stands in for the public CA and DNS that the app's fixed https host names rely on:
# a self-signed certificate for every host name the stand-in server answers (server.p12),
# a trust store holding only that certificate (truststore.p12), and a hosts file pointing
# the names at 127.0.0.1 (or $STUB_IP). Surefire's argLine hands the last two to the test JVM.
# usage: sh stubs/make-tls.sh <out dir> <java.home>
set -eu
OUT=$1; KEYTOOL=$2/bin/keytool; PASS=stubtls; IP=${STUB_IP:-127.0.0.1}
HOSTS="calltracking.example call.calltrack.example calls.example app-updates.example"
[ -f "$OUT/server.p12" ] && [ -f "$OUT/truststore.p12" ] && [ -f "$OUT/hosts" ] && exit 0
rm -rf "$OUT"; mkdir -p "$OUT"
SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done | sed 's/,$//')
"$KEYTOOL" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=calltracking.example" -ext "SAN=$SAN" \
  -storetype PKCS12 -keystore "$OUT/server.p12" -storepass "$PASS" -keypass "$PASS"
"$KEYTOOL" -exportcert -alias stub -rfc -keystore "$OUT/server.p12" -storepass "$PASS" -file "$OUT/server.crt"
"$KEYTOOL" -importcert -noprompt -alias stub -file "$OUT/server.crt" \
  -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass "$PASS"
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "$IP $h"; done; } > "$OUT/hosts"
