#!/usr/bin/env bash
# Stand-in helper: makes demo keys for a local run, never for a real party: a PKCS12 key pair
# (<code>.pfx) and its certificate (<code>.cer) for the participant, the API server (APS) and the HUB.
# Usage: stubs/make-demo-keys.sh [participant] [folder] [password]
set -euo pipefail
participant=${1:-OBDALIXBNK01}
folder=${2:-keys}
password=${3:-changeit}
mkdir -p "$folder"
for code in "$participant" APS HUB; do
	rm -f "$folder/$code.pfx" "$folder/$code.cer"
	keytool -genkeypair -alias "$code" -keyalg RSA -keysize 2048 -validity 365 -dname "CN=$code" \
		-storetype PKCS12 -keystore "$folder/$code.pfx" -storepass "$password" -keypass "$password"
	keytool -exportcert -rfc -alias "$code" -keystore "$folder/$code.pfx" -storepass "$password" -file "$folder/$code.cer"
done
