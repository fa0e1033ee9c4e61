# Sourced by bash scripts: sets up the stand-in servers (stubs/server/server.py) on this machine.
# Makes, if missing, under target/stubs/: a hosts file naming every host the app calls as 127.0.0.1,
# the server's key and certificate (keytool, SAN = those hosts; PEM for Python) and a trust store.
# Exports SERVER_JVM_ARGS (for surefire's argLine through -Dserver.args) and defines start_server and
# stop_server. Nothing here is committed: target/ is ignored.

SERVER_ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/../.." && pwd)
SERVER_DIR=$SERVER_ROOT/target/stubs
SERVER_HOSTS="www.airline.example mobile.telmebex.com mobile.airline.example happyhour.airline.example play.google.com"
SERVER_STOREPASS=stubpass
mkdir -p "$SERVER_DIR"

if [ ! -f "$SERVER_DIR/hosts" ]; then
  echo "127.0.0.1 localhost $SERVER_HOSTS" > "$SERVER_DIR/hosts"
fi
if [ ! -f "$SERVER_DIR/server.pem" ] || [ ! -f "$SERVER_DIR/truststore.p12" ]; then
  rm -f "$SERVER_DIR/server.p12" "$SERVER_DIR/server.pem" "$SERVER_DIR/server.crt" "$SERVER_DIR/truststore.p12"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.airline.example" \
    -ext "SAN=$(echo $SERVER_HOSTS | sed 's/^/dns:/; s/ /,dns:/g')" -storetype PKCS12 \
    -keystore "$SERVER_DIR/server.p12" -storepass "$SERVER_STOREPASS" -keypass "$SERVER_STOREPASS" 2>/dev/null &&
  keytool -exportcert -rfc -alias server -keystore "$SERVER_DIR/server.p12" -storepass "$SERVER_STOREPASS" \
    -file "$SERVER_DIR/server.crt" 2>/dev/null &&
  keytool -importcert -noprompt -alias server -file "$SERVER_DIR/server.crt" -storetype PKCS12 \
    -keystore "$SERVER_DIR/truststore.p12" -storepass "$SERVER_STOREPASS" 2>/dev/null &&
  openssl pkcs12 -in "$SERVER_DIR/server.p12" -passin "pass:$SERVER_STOREPASS" -nodes \
    -out "$SERVER_DIR/server.pem" 2>/dev/null ||
  echo "env.sh: could not make the server's certificate under $SERVER_DIR" >&2
fi

export SERVER_JVM_ARGS="-Djdk.net.hosts.file=$SERVER_DIR/hosts -Djavax.net.ssl.trustStore=$SERVER_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=$SERVER_STOREPASS"

# start_server [server.py args]: starts the server in the background and waits until both ports answer.
start_server() {
  local log=$SERVER_DIR/server.log i
  python3 "$SERVER_ROOT/stubs/server/server.py" "$@" > "$log" 2>&1 &
  SERVER_PID=$!
  for i in $(seq 100); do
    if ! kill -0 "$SERVER_PID" 2>/dev/null; then
      echo "start_server: server.py exited; see $log" >&2; cat "$log" >&2; SERVER_PID=; return 1
    fi
    if grep -q '^ready' "$log" && (: </dev/tcp/127.0.0.1/80 && : </dev/tcp/127.0.0.1/443) 2>/dev/null; then
      return 0
    fi
    sleep 0.1
  done
  echo "start_server: no answer on ports 80 and 443; see $log" >&2
  stop_server
  return 1
}

stop_server() {
  if [ -n "$SERVER_PID" ]; then
    kill "$SERVER_PID" 2>/dev/null
    wait "$SERVER_PID" 2>/dev/null
    SERVER_PID=
  fi
  return 0
}
