#!/usr/bin/env bash
# Starts the server stand-in: the API on https://127.0.0.1:8443, the geocoder on http://127.0.0.1:8081
# (or API_PORT, GEOCODER_PORT), the data from stubs/server/data.json (or DATA_FILE); its console
# moves orders on. Usage: bash stubs/server/start-server.sh
set -e
cd "$(dirname "$0")/../.."
[ -f target/classpath.txt ] && [ -d target/test-classes/taxiserver ] || mvn -q -B test-compile
exec java -cp "target/test-classes:$(cat target/classpath.txt)" taxiserver.TaxiServer \
  "${DATA_FILE:-stubs/server/data.json}" "${API_PORT:-8443}" "${GEOCODER_PORT:-8081}" target/cert
