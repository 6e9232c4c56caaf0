#!/usr/bin/env bash
# Start: the backend stand-in (stubs/backend) on loopback, then the app in its host, Robolectric,
# from the manifest's launcher activity, pointed at the stand-in. Prints what the screen shows and
# saves it to target/arranque.png. Ports: API_PORT (8080) and SOCKET_PORT (3005).
set -euo pipefail
cd "$(dirname "$0")"
api_port=${API_PORT:-8080}
socket_port=${SOCKET_PORT:-3005}
mvn -q -B -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -Dfile.encoding=UTF-8 -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  backend.Backend "$api_port" "$socket_port" &
backend=$!
trap 'kill $backend' EXIT
until (echo > "/dev/tcp/127.0.0.1/$api_port") 2>/dev/null; do sleep 0.5; done
mvn -q -B -ntp surefire:test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapi="http://127.0.0.1:$api_port/api/" -Dsocket="http://127.0.0.1:$socket_port"
