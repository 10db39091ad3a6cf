#!/usr/bin/env bash
# Installs (where missing) and starts MariaDB and Redis on this machine, then creates the
# database and its user from src/main/resources/application.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
prop() { grep -E "^$1=" src/main/resources/application.properties | head -1 | cut -d= -f2-; }

missing=()
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || missing+=(mariadb-server)
command -v redis-server >/dev/null 2>&1 || missing+=(redis-server)
if [ ${#missing[@]} -gt 0 ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q "${missing[@]}"
fi

if ! redis-cli -h "$(prop redis.host)" -p "$(prop redis.port)" ping >/dev/null 2>&1; then
    redis-server --bind "$(prop redis.host)" --port "$(prop redis.port)" --daemonize yes --save "" --appendonly no
fi

if ! mysqladmin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    (mariadbd --user=mysql --bind-address="$(prop mysql.host)" --port="$(prop mysql.port)" \
        >/tmp/mariadb.log 2>&1 &)
    for _ in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
for _ in $(seq 30); do redis-cli -p "$(prop redis.port)" ping >/dev/null 2>&1 && break; sleep 1; done

db=$(prop mysql.database); user=$(prop mysql.username); pass=$(prop mysql.password)
mysql -u root <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$pass';
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$pass';
GRANT ALL PRIVILEGES ON \`$db\`.* TO '$user'@'localhost';
GRANT ALL PRIVILEGES ON \`$db\`.* TO '$user'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB and Redis are running; database $db is ready."
