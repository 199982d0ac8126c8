#!/usr/bin/env bash
# Starts RM520 Monitor against its stand-ins: the web services (NetStandIn, HTTPS on
# 127.0.0.1:443), the RM520 module (ModemStandIn on /dev/ttyUSB2 through socat) and PowerShell
# (stubs/bin first on PATH). The stand-ins stop when the program exits. Needs root (port 443,
# /dev/ttyUSB2), socat and a JDK 21+.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -z "${JAVA_HOME:-}" ]; then
  for j in /usr/lib/jvm/temurin-*; do [ -x "$j/bin/java" ] && JAVA_HOME="$j"; done
fi
export JAVA_HOME PATH="$PWD/stubs/bin:$JAVA_HOME/bin:$PATH"
jar=target/rm520-monitor-1.0.jar
[ -f "$jar" ] || mvn -q -B package -DskipTests

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
java stubs/NetStandIn.java target/stubs-tls > target/net-standin.log 2>&1 &
pids+=($!)
socat pty,raw,echo=0,link=/dev/ttyUSB2 EXEC:"java stubs/ModemStandIn.java log=target/modem-standin.log" &
pids+=($!)
until grep -q ready target/net-standin.log 2>/dev/null; do sleep 0.5; done

java -Djdk.net.hosts.file=stubs/hosts \
     -Djavax.net.ssl.trustStore=target/stubs-tls/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
     -Drm520.latencyHost=127.0.0.1 -jar "$jar" "$@"
