#!/usr/bin/env bash
# Builds milefen and passes its tests: installs Debian's mariadb-server when missing, starts it,
# creates the test database and user, then runs Maven (as root, or with sudo rights).
set -euo pipefail
cd "$(dirname "$0")"
SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    $SUDO apt-get update -qq
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq mariadb-server
fi
$SUDO mariadb -e "SELECT 1" >/dev/null 2>&1 || $SUDO service mariadb start
$SUDO mariadb -e "CREATE DATABASE IF NOT EXISTS milefen_test;
    CREATE USER IF NOT EXISTS 'milefen'@'localhost' IDENTIFIED BY 'milefen';
    GRANT ALL ON milefen_test.* TO 'milefen'@'localhost';"
mvn -B install
