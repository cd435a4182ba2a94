#!/usr/bin/env bash
# Starts the program here with its local stand-ins (card readers, version service, signing page,
# SoftHSM2 as the card's PKCS#11 library, the test CA pair for PFX files). Arguments are passed on
# to the program.
# Environment (defaults in brackets):
#   APP_JAR          the program's jar [target/biss-1.0.jar]
#   WORK_DIR         keystores, java.security file, logs [target/run-here]
#   BISS_APP_FOLDER  -Dbiss.app.folder [$HOME/AppData/Roaming/BISS]
#   P11_LIB_NAME     makes <app folder>/p11_libs/lib<name>.so -> SOFTHSM_LIB [cvP11, the CRYPTOVISION library name]
#   SOFTHSM_LIB      [/usr/lib/softhsm/libsofthsm2.so]
#   SOFTHSM2_CONF    the SoftHSM2 config made by softhsm-token.sh (inherited by the program)
#   STUB_READERS     -Dstub.readers: "<slot description>=<ATR hex>;..." [empty: no reader]
#   VERSION_PORT     port of the version service stand-in [8443]
#   VERSION          version it announces [1.0];  VERSION_LINK  its download link [https://127.0.0.1:PORT/download]
#   STORE_PASS       password of the local keystore/truststore [changeit]
#   JAVA_OPTS        more JVM options
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
cd "$root"
APP_JAR=${APP_JAR:-target/biss-1.0.jar}
WORK_DIR=${WORK_DIR:-target/run-here}
BISS_APP_FOLDER=${BISS_APP_FOLDER:-$HOME/AppData/Roaming/BISS}
P11_LIB_NAME=${P11_LIB_NAME:-cvP11}
SOFTHSM_LIB=${SOFTHSM_LIB:-/usr/lib/softhsm/libsofthsm2.so}
STUB_READERS=${STUB_READERS:-}
VERSION_PORT=${VERSION_PORT:-8443}
VERSION=${VERSION:-1.0}
VERSION_LINK=${VERSION_LINK:-https://127.0.0.1:$VERSION_PORT/download}
STORE_PASS=${STORE_PASS:-changeit}
[ -f "$APP_JAR" ] || { echo "no $APP_JAR (build the program first)" >&2; exit 1; }
[ -n "${SOFTHSM2_CONF:-}" ] || echo "warning: SOFTHSM2_CONF is not set (see scripts/softhsm-token.sh)" >&2
mkdir -p "$WORK_DIR"
WORK_DIR="$(cd "$WORK_DIR" && pwd)"

# 1. stand-in jars, rebuilt when missing or older than their sources
for s in reader version-service; do
    if [ ! -f "target/stubs/$s.jar" ] || [ -n "$(find "stubs/$s/src" -newer "target/stubs/$s.jar" -print -quit)" ]; then
        scripts/build-stubs.sh; break
    fi
done

# 2. the version service's own key (CN=localhost, SAN localhost and 127.0.0.1) and a truststore with it
ks="$WORK_DIR/version-service.p12" ts="$WORK_DIR/truststore.p12"
if [ ! -f "$ks" ] || [ ! -f "$ts" ]; then
    rm -f "$ks" "$ts"
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$ks" \
        -storepass "$STORE_PASS" -keypass "$STORE_PASS"
    keytool -exportcert -rfc -alias localhost -keystore "$ks" -storepass "$STORE_PASS" -file "$WORK_DIR/version-service.crt"
    keytool -importcert -noprompt -alias localhost -file "$WORK_DIR/version-service.crt" \
        -storetype PKCS12 -keystore "$ts" -storepass "$STORE_PASS"
fi

# 3. the version service, stopped when this script ends
java -jar target/stubs/version-service.jar "$VERSION_PORT" "$ks" "$STORE_PASS" "$VERSION" "$VERSION_LINK" \
    > "$WORK_DIR/version-service.log" 2>&1 &
vs_pid=$!
trap 'kill "$vs_pid" 2>/dev/null || true' EXIT
for _ in $(seq 50); do
    curl -sf --cacert "$WORK_DIR/version-service.crt" "https://127.0.0.1:$VERSION_PORT/version/LINUX" >/dev/null && break
    kill -0 "$vs_pid" 2>/dev/null || { cat "$WORK_DIR/version-service.log" >&2; exit 1; }
    sleep 0.2
done

# 4. the card's PKCS#11 library where the program looks for it
mkdir -p "$BISS_APP_FOLDER/p11_libs"
ln -sfn "$SOFTHSM_LIB" "$BISS_APP_FOLDER/p11_libs/lib$P11_LIB_NAME.so"

# 4b. the test CA pair that a new PFX file's chain is taken from
scripts/test-ca.sh "$BISS_APP_FOLDER"

# 5. the reader stand-in as the next security provider after the JDK's own
java_home=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
n=$(( $(grep -c '^security\.provider\.[0-9]*=' "$java_home/conf/security/java.security") + 1 ))
echo "security.provider.$n=stubs.reader.SoftHsmReadersProvider" > "$WORK_DIR/java.security"

# 6. the program (Add-Exports/Add-Opens of the jar's manifest count only with java -jar, so they are given here)
display=(); [ -n "${DISPLAY:-}" ] || display=(xvfb-run -a)
"${display[@]}" java ${JAVA_OPTS:-} \
    --add-exports java.base/sun.security.pkcs=ALL-UNNAMED --add-exports java.base/sun.security.pkcs10=ALL-UNNAMED \
    --add-exports java.base/sun.security.x509=ALL-UNNAMED --add-exports java.base/sun.security.util=ALL-UNNAMED \
    --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
    --add-opens java.smartcardio/sun.security.smartcardio=ALL-UNNAMED --add-opens java.base/java.nio.charset=ALL-UNNAMED \
    "-Djava.security.properties=$WORK_DIR/java.security" \
    -Djavax.smartcardio.TerminalFactory.DefaultType=SoftHsmReaders \
    "-Djavax.net.ssl.trustStore=$ts" "-Djavax.net.ssl.trustStorePassword=$STORE_PASS" \
    "-Dstub.readers=$STUB_READERS" \
    "-Dbiss.app.folder=$BISS_APP_FOLDER" \
    "-Dbiss.version-service-url=https://127.0.0.1:$VERSION_PORT/version/" \
    "-Dbiss.signing-page=file://$root/stubs/signing-page/index.html?lang=" \
    -cp "$APP_JAR:target/stubs/reader.jar" org.springframework.boot.loader.JarLauncher "$@"
