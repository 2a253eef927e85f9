#!/usr/bin/env bash
# Starts the app in its host (Robolectric) from the launcher activity, driven from this console.
# The server stand-in (stubs/server/start-server.sh) should run first; GEOCODER_PORT must match its
# geocoder port. Usage: bash stubs/host/start-app.sh
set -e
cd "$(dirname "$0")/../.."
GEOCODER_PORT=${GEOCODER_PORT:-8081}
[ -f target/classpath.txt ] && [ -d target/test-classes/apphost ] || mvn -q -B test-compile
[ -f target/cert/truststore.p12 ] || { echo "Start the server stand-in first (it makes target/cert)."; exit 1; }
exec java -Drobolectric.usePreinstrumentedJars=false \
  -Djavax.net.ssl.trustStore=target/cert/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$GEOCODER_PORT" \
  -cp "target/test-classes:target/classes:target/unpacked/monitor/classes.jar:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore apphost.AppHostConsole
