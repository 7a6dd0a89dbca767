#!/usr/bin/env bash
# Builds the kit's native stand-in (libtctuiplcore.so) into <build dir>/native with the machine's
# gcc; the tests find it through -Djava.library.path.
set -e
out="$1/native"; jdk="$2"; mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libtctuiplcore.so" "$(dirname "$0")/tctuiplcore.c"
