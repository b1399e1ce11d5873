#!/usr/bin/env bash
# Stand-in for the phone's /system/bin/chmod, which FFmpeg runs before each job:
# links it to the machine's chmod when it is missing.
set -e
if [ ! -e /system/bin/chmod ]; then
  mkdir -p /system/bin
  ln -s "$(command -v chmod)" /system/bin/chmod
fi
