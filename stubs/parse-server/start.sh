#!/usr/bin/env bash
# Starts the app's local Parse Server (index.js: the real parse-server with seed data, for trying
# and testing the app) in the background on http://127.0.0.1:1337/parse.
#
# Starts PostgreSQL if it is not running (removing a stale socket lock), creates the role, the
# database and its postgis extension if missing, runs `npm ci` if node_modules is missing, then
# starts index.js with its log in data/server.log and its pid in data/server.pid, and waits
# until /parse/health answers.
# If the server already answers, it does nothing. It stops nothing.
# Needs Debian's postgresql-15 and postgresql-15-postgis-3, Node 20.19 or newer, run as root.
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DATA="$DIR/data"
HEALTH=http://127.0.0.1:1337/parse/health
DB_ROLE=musicoriginal
DB_PASSWORD=musicoriginal
DB_NAME=musicoriginal

healthy() { curl -fsS -o /dev/null --max-time 2 "$HEALTH" 2>/dev/null; }

if healthy; then
  echo "parse-server already answers at $HEALTH"
  exit 0
fi

if ! pg_isready -q -h 127.0.0.1 -p 5432; then
  # With no postgres running, a socket lock left by an earlier run is stale; postgres refuses to
  # start when its pid now names a live process of the postgres user.
  pgrep -x postgres >/dev/null || rm -f /var/run/postgresql/.s.PGSQL.*.lock
  service postgresql start
  for _ in $(seq 1 30); do
    pg_isready -q -h 127.0.0.1 -p 5432 && break
    sleep 1
  done
  pg_isready -h 127.0.0.1 -p 5432
fi

# Values go in as psql variables, quoted by psql (:'name' as a literal, :"name" as an identifier).
(cd / && runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 \
  -v role="$DB_ROLE" -v password="$DB_PASSWORD" -v db="$DB_NAME" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'role', :'password')
  WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'role') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'role')
  WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
\connect :"db"
SET client_min_messages TO warning;
CREATE EXTENSION IF NOT EXISTS postgis;
SQL
)

if [ ! -d "$DIR/node_modules" ]; then
  (cd "$DIR" && npm ci --no-audit --no-fund)
fi

mkdir -p "$DATA"
nohup node "$DIR/index.js" >"$DATA/server.log" 2>&1 &
PID=$!
echo "$PID" >"$DATA/server.pid"

for _ in $(seq 1 120); do
  if healthy; then
    echo "parse-server is up at http://127.0.0.1:1337/parse (pid $PID, log $DATA/server.log)"
    exit 0
  fi
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "parse-server exited; the end of $DATA/server.log:" >&2
    tail -n 40 "$DATA/server.log" >&2
    exit 1
  fi
  sleep 1
done
echo "parse-server did not answer $HEALTH within 120 s; the end of $DATA/server.log:" >&2
tail -n 40 "$DATA/server.log" >&2
exit 1
