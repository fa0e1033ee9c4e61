#!/usr/bin/env bash
# The project's test command. Runs the tests against the stand-in servers (stubs/server/server.py)
# reached under the app's own host names, then any *RetiredApiTest against a server that answers 301
# for the API version the app's fares feed uses. Extra arguments go to both Maven runs.
cd "$(dirname "$0")" || exit 1
source stubs/server/env.sh
trap stop_server EXIT

start_server || exit 1
mvn -B test -Dserver.args="$SERVER_JVM_ARGS" -Dtest='!*RetiredApiTest' -Dsurefire.failIfNoSpecifiedTests=false "$@"
status=$?
stop_server

if [ -n "$(find src/test -name '*RetiredApiTest.java')" ]; then
  version=$(grep -rhoE 'bestfares/v[0-9]+/fares' src/main/java | head -1 | tr -dc 0-9)
  start_server --retired "$version" || exit 1
  mvn -B surefire:test -Dserver.args="$SERVER_JVM_ARGS" -Dtest='*RetiredApiTest' "$@" || status=1
  stop_server
fi
exit $status
