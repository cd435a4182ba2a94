#!/usr/bin/env bash
# Builds the stand-ins used only to run the program here (no Maven):
#   target/stubs/reader.jar          javax.smartcardio provider stand-in for the card readers
#   target/stubs/version-service.jar HTTPS stand-in for the version service
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
out="$root/target/stubs"
mkdir -p "$out"

build() { # name main-class(or empty)
    local name=$1 main=$2 classes="$out/classes-$1"
    rm -rf "$classes" && mkdir -p "$classes"
    javac --release 17 -d "$classes" $(find "$root/stubs/$name/src" -name '*.java')
    if [ -n "$main" ]; then
        jar --create --file "$out/$name.jar" --main-class "$main" -C "$classes" .
    else
        jar --create --file "$out/$name.jar" -C "$classes" .
    fi
    echo "built $out/$name.jar"
}

build reader ""
build version-service stubs.version.VersionService
