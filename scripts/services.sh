#!/usr/bin/env bash
# Brings up what opAlarm needs on localhost: PostgreSQL 15 and Redis, plus the databases `opalarm`
# and `opalarm_test` (for the tests), owned by the user `opalarm` (password `opalarm`).
# Installs missing packages with apt-get. Safe to run again while both are already running.
set -e

DB_NAME=opalarm
TEST_DB_NAME=opalarm_test
DB_USER=opalarm
DB_PASSWORD=opalarm

if [ "$(id -u)" -eq 0 ]; then
    SUDO=""
    AS_POSTGRES="runuser -u postgres --"
else
    SUDO="sudo"
    AS_POSTGRES="sudo -u postgres"
fi
# psql run as postgres must not start in a directory it cannot read.
cd /

missing=""
[ -x /usr/lib/postgresql/15/bin/postgres ] || missing="$missing postgresql"
command -v redis-server >/dev/null || missing="$missing redis-server"
if [ -n "$missing" ]; then
    $SUDO apt-get update
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y $missing
fi

if ! pg_ctlcluster 15 main status >/dev/null 2>&1; then
    $SUDO pg_ctlcluster 15 main start
fi

if ! redis-cli ping >/dev/null 2>&1; then
    $SUDO redis-server --daemonize yes --bind 127.0.0.1 --dir /var/lib/redis
    for _ in $(seq 1 20); do
        redis-cli ping >/dev/null 2>&1 && break
        sleep 0.5
    done
fi

pg() {
    $AS_POSTGRES psql -v ON_ERROR_STOP=1 -qtA -v user="$DB_USER" -v password="$DB_PASSWORD" "$@"
}
if [ "$(echo "SELECT 1 FROM pg_roles WHERE rolname = :'user'" | pg)" != "1" ]; then
    echo "CREATE USER :\"user\" WITH PASSWORD :'password'" | pg
fi
for db in "$DB_NAME" "$TEST_DB_NAME"; do
    if [ "$(echo "SELECT 1 FROM pg_database WHERE datname = :'db'" | pg -v db="$db")" != "1" ]; then
        echo "CREATE DATABASE :\"db\" OWNER :\"user\"" | pg -v db="$db"
    fi
    PGPASSWORD="$DB_PASSWORD" psql -h localhost -U "$DB_USER" -d "$db" -qtAc 'SELECT 1' >/dev/null
done

redis-cli ping >/dev/null
echo "PostgreSQL (databases $DB_NAME, $TEST_DB_NAME) and Redis are up on localhost"
