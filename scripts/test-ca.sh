#!/usr/bin/env bash
# Makes the test CA pair that CertificateUtils.exportToPkcs12 puts into the chain of a new PFX file
# when the certificate's issuer CN holds "TEST":
#   <app folder>/BTrustCA/root/TestRootACA.cer   "CN=TEST Root ACA", self-signed
#   <app folder>/BTrustCA/oper/TestOperACA.cer   "CN=TEST Operational ACA", issued by the root, with
#       the subject key identifier that the program knows as the test ACA's (SubjectKeyIdentifier2)
# Their keys stay in <app folder>/BTrustCA/TestCA.p12 (aliases root and oper, password changeit),
# to issue test certificates: for the PKCS#10 of /getPfxKeyPair, the web servers of the JWS-signed
# requests and the signed contents of /sign. Does nothing when the pair is there.
# usage: test-ca.sh <app folder>
set -euo pipefail
[ $# -eq 1 ] || { echo "usage: $0 <app folder>" >&2; exit 2; }
ca="$1/BTrustCA"
[ -f "$ca/oper/TestOperACA.cer" ] && [ -f "$ca/root/TestRootACA.cer" ] && exit 0
mkdir -p "$ca/root" "$ca/oper"
ks=(-storetype PKCS12 -keystore "$ca/TestCA.p12" -storepass changeit)
rm -f "$ca/TestCA.p12"
keytool -genkeypair -alias root -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=TEST Root ACA" \
    -ext bc:c -ext ku:c=keyCertSign,cRLSign "${ks[@]}"
keytool -genkeypair -alias oper -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=TEST Operational ACA" "${ks[@]}"
keytool -exportcert -rfc -alias root -file "$ca/root/TestRootACA.cer" "${ks[@]}"
keytool -certreq -alias oper "${ks[@]}" \
    | keytool -gencert -alias root -validity 3650 -ext bc:c -ext ku:c=keyCertSign,cRLSign \
        -ext 2.5.29.14=04:14:f5:27:cc:f7:db:9b:28:94:2b:9b:66:f0:29:72:0e:8a:3d:62:dc:98 -rfc \
        -outfile "$ca/oper/TestOperACA.cer" "${ks[@]}"
