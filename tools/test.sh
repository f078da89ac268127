#!/usr/bin/env bash
# Builds and runs all tests from a clean clone; installs aapt, framework-res and unzip when missing.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && apt-get install -y aapt android-framework-res unzip
fi
mvn -B test "$@"
