#!/usr/bin/env bash
# The start: runs the stand-in server, then launches the app under Robolectric from its launcher
# (the manifest's MAIN/LAUNCHER) and walks the first run as a user would: picks the country the
# server lists, signs in with the demo account, and ends on the main screen. Each screen reached is
# printed (activity and visible texts) and written to target/screens/.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
java stubs/server/StandInServer.java 8089 > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do grep -q "Stand-in server" target/server.log && break; sleep 0.2; done
rm -rf target/screens
mvn -q test -Dtest='FirstRunTest#launcherToMainScreenWithTheDemoAccount' -Dcmap.screenshots="$PWD/target/screens"
echo "Screens: $(ls target/screens | tr '\n' ' ')"
