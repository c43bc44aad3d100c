#!/bin/bash
# Builds the C stand-ins of stubs/native into target/native. $1: the JDK's home.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/native
for c in stubs/native/*.c; do
    [ -e "$c" ] || continue
    gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o target/native/lib$(basename "$c" .c).so "$c"
done
