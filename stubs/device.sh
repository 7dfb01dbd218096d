#!/usr/bin/env bash
# Stand-in for the device's storage and process tools (run as root before runs and tests):
# lays out /storage/emulated/0/Android/data/<package>/files for each game, as if each had been
# opened once, and /system/bin/pidof, which hands on to this machine's own pidof.
set -e
mkdir -p /system/bin
if [ ! -e /system/bin/pidof ]; then printf '#!/bin/sh\nexec /usr/bin/pidof "$@"\n' > /system/bin/pidof; chmod 755 /system/bin/pidof; fi
for p in com.tencent.tmgp.dfm com.garena.game.df com.proxima.dfm com.tencent.mf.uam com.proximabeta.mf.uamo com.tencent.tmgp.codev; do
  mkdir -p "/storage/emulated/0/Android/data/$p/files"
done
