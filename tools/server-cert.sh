#!/usr/bin/env bash
# Test step of the Maven build (exec-maven-plugin, generate-test-resources):
#   tools/server-cert.sh <dir>
# makes the update-server stand-in's self-signed certificate for update.example (<dir>/update-server.p12)
# and the trust store that holds it (<dir>/trust.p12), which surefire's argLine names as javax.net.ssl.trustStore.
set -euo pipefail
mkdir -p "$1" && cd "$1"
[ -f update-server.p12 ] && [ -f trust.p12 ] && exit 0
rm -f update-server.p12 trust.p12 update-server.cer
keytool -genkeypair -alias update.example -keyalg RSA -keysize 2048 -validity 3650 -dname CN=update.example \
  -ext SAN=dns:update.example -keystore update-server.p12 -storetype PKCS12 -storepass stand-in -keypass stand-in
keytool -exportcert -alias update.example -keystore update-server.p12 -storepass stand-in -file update-server.cer
keytool -importcert -noprompt -alias update.example -file update-server.cer -keystore trust.p12 -storetype PKCS12 -storepass stand-in
