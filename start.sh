#!/usr/bin/env bash
# The start: runs the app under Robolectric (its host here) against the local stand-ins in stubs/,
# prints the texts on its screen and writes a screenshot (target/start/screen.png).
# Usage: bash start.sh ["home address" "work address"]   (with both, it goes through setup first)
set -euo pipefail
cd "$(dirname "$0")"
python3 stubs/geocoder/geocoder.py --port 8081 &
geocoder=$!
python3 stubs/bods/bods.py --vehicles stubs/bods/vehicles.csv --port 8082 &
bods=$!
trap 'kill $geocoder $bods 2>/dev/null || true' EXIT
for port in 8081 8082; do
    for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.1; done
done
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dnextbus.nominatim.url=http://127.0.0.1:8081 -Dnextbus.bods.url=http://127.0.0.1:8082 \
    -Dstart.home="${1:-}" -Dstart.work="${2:-}"
