#!/usr/bin/env bash
# Installs PostgreSQL and MariaDB from Debian's packages when missing, starts them on localhost,
# and creates the database and user of the start (stubs/src/main/resources/alfresco/host/repository.properties) and the tests' database, ${DB_NAME}_test, new each time.
set -euo pipefail
DB_NAME=${DB_NAME:-alfresco}
DB_USER=${DB_USER:-alfresco}
DB_PASSWORD=${DB_PASSWORD:-alfresco}

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -qq
    apt-get install -y -qq postgresql mariadb-server >/dev/null
fi

# PostgreSQL: Debian's cluster tools.
PG_VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$PG_VERSION main"; then
    pg_createcluster "$PG_VERSION" main >/dev/null
fi
pg_ctlcluster "$PG_VERSION" main start 2>/dev/null || pg_ctlcluster "$PG_VERSION" main status >/dev/null
psql_admin() { su postgres -c "psql -q -tA -c \"$1\""; }
[ "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" = 1 ] \
    || psql_admin "CREATE USER $DB_USER PASSWORD '$DB_PASSWORD'"
[ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" = 1 ] \
    || psql_admin "CREATE DATABASE $DB_NAME OWNER $DB_USER"
# The tests' database starts empty each time.
psql_admin "DROP DATABASE IF EXISTS ${DB_NAME}_test WITH (FORCE)"
psql_admin "CREATE DATABASE ${DB_NAME}_test OWNER $DB_USER"

# MariaDB: started in the background unless it answers already.
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for _ in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS $DB_NAME; CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
    CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
    GRANT ALL ON $DB_NAME.* TO '$DB_USER'@'localhost'; GRANT ALL ON $DB_NAME.* TO '$DB_USER'@'127.0.0.1';"
echo "PostgreSQL $PG_VERSION and MariaDB are up with database $DB_NAME"
