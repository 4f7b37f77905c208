#!/bin/bash
# Installs what the build needs when missing (aapt, android-framework-res, gcc, unzip), then builds
# and runs Maven: `bash setup.sh` runs the tests, `bash setup.sh -Dtest=AppStart` starts the app.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v gcc >/dev/null || ! command -v unzip >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res gcc unzip >/dev/null
fi
cd "$(dirname "$0")" && mvn -B -ntp test "$@"
