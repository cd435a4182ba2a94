#!/usr/bin/env bash
# Makes a SoftHSM2 token that stands in for a smart card when the program runs here.
# usage: softhsm-token.sh <dir> <label> <user pin> <so pin>
# Writes <dir>/softhsm2.conf (tokens in <dir>/tokens), initialises a token in the first free slot
# and prints, on stdout:
#   SOFTHSM2_CONF=<dir>/softhsm2.conf
#   SLOT_ID=<decimal slot id>
#   SLOT_DESCRIPTION=SoftHSM slot ID 0x<hex slot id>      (the reader name for stub.readers)
# Every later use of the token needs the same SOFTHSM2_CONF in the environment.
set -euo pipefail
[ $# -eq 4 ] || { echo "usage: $0 <dir> <label> <user pin> <so pin>" >&2; exit 2; }
dir=$1 label=$2 pin=$3 sopin=$4
mkdir -p "$dir/tokens"
dir="$(cd "$dir" && pwd)"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
if [ ! -f "$SOFTHSM2_CONF" ]; then
    printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\nslots.removable = false\n' \
        "$dir" > "$SOFTHSM2_CONF"
fi
init=$(softhsm2-util --init-token --free --label "$label" --pin "$pin" --so-pin "$sopin")
echo "$init" >&2
# "The token has been initialized and is reassigned to slot <decimal id>"
slot=$(echo "$init" | sed -n 's/.*reassigned to slot \([0-9][0-9]*\).*/\1/p')
[ -n "$slot" ] || { echo "no slot id in softhsm2-util output" >&2; exit 1; }
description=$(printf 'SoftHSM slot ID 0x%x' "$slot")
# check the text against the slot list (descriptions there are padded with blanks)
softhsm2-util --show-slots | grep -q "Description: *$description *\$" \
    || { echo "slot description '$description' not in softhsm2-util --show-slots" >&2; exit 1; }
echo "SOFTHSM2_CONF=$SOFTHSM2_CONF"
echo "SLOT_ID=$slot"
echo "SLOT_DESCRIPTION=$description"
