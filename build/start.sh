#!/usr/bin/env bash
# The README's start command: runs the app from its launcher under Robolectric (its host here) with the
# stand-in server up, and prints what each screen shows as the app routes (StartTest follows MainActivity ->
# splash -> upgrade dialog / login / web home).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
mvn -B -q compile
java -cp "target/classes:$(cat target/classpath.txt)" stubserver.StubServer 18080 > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false | grep -E '^(==|->|   dialog)' || true
