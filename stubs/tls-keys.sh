#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-test-resources (see pom.xml):  tls-keys.sh <dir> <keytool>
# Makes a self-signed key for "telematics.example" (server side), a trust store holding only its
# certificate (client side, -Djavax.net.ssl.trustStore); the hosts file is stubs/hosts (-Djdk.net.hosts.file).
set -euo pipefail
dir=$1
keytool=$2
if [ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ]; then exit 0; fi
rm -rf "$dir"
mkdir -p "$dir"
kt() { "$keytool" "$@" > "$dir/keytool.log" 2>&1 || { cat "$dir/keytool.log" >&2; exit 1; }; }
kt -genkeypair -alias telematics -keyalg RSA -keysize 2048 -validity 3650 \
   -dname CN=telematics.example -ext SAN=dns:telematics.example \
   -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
kt -exportcert -rfc -alias telematics -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
kt -importcert -noprompt -alias telematics -file "$dir/server.crt" \
   -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
