#!/usr/bin/env bash
# The start: runs the app in its host, Robolectric, from the launcher to the Specials page, and draws
# its screens. Builds if needed, starts the stand-in servers (stubs/server) unless one already answers
# on 127.0.0.1 ports 80 and 443, runs the start class (src/test/.../Start.java) with the same hosts
# file and trust store as the tests, stops the servers it started and says where the pictures are.
# With a server already running from another checkout, give its JVM settings in SERVER_ARGS.
# Usage: ./start.sh [folder for the pictures, default target/start]
cd "$(dirname "$0")" || exit 1
folder=$(realpath -m "${1:-target/start}")
given_args=$SERVER_ARGS
source stubs/server/env.sh

mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath || exit 1

if (: </dev/tcp/127.0.0.1/80 && : </dev/tcp/127.0.0.1/443) 2>/dev/null; then
  echo "start.sh: a server already answers on 127.0.0.1:80 and 443; the app uses it"
else
  trap stop_server EXIT
  start_server || exit 1
fi

java -Drobolectric.usePreinstrumentedJars=false ${given_args:-$SERVER_JVM_ARGS} \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath):target/aar/monitor/classes.jar" \
  com.fenretra.android.flightspecials.Start "$folder"
status=$?
stop_server
[ $status -eq 0 ] && echo "The pictures are in $folder" || echo "start.sh: the start failed" >&2
exit $status
