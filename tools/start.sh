#!/usr/bin/env bash
# Starts the app under Robolectric (its Android host here): App and MainActivity from the manifest,
# prints the texts of the start screen and writes target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/android-prep.sh
mvn -B -q test -Dtest=AppLaunch -Dsurefire.failIfNoSpecifiedTests=false
