#!/usr/bin/env bash
# Installs Debian's aapt and framework-res.apk when they are missing.
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
