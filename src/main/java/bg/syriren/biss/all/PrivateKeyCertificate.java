/*
 * Pairs a private key with its X.509 certificate. Both are fixed in the constructor and only read
 * afterwards.
 */
package bg.syriren.biss.all;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class PrivateKeyCertificate {
    private PrivateKey priv;
    private X509Certificate cert;

    public PrivateKeyCertificate(PrivateKey priv, X509Certificate cert) {
        this.priv = priv;
        this.cert = cert;
    }

    public PrivateKey getPriv() {
        return priv;
    }

    public X509Certificate getCert() {
        return cert;
    }
}
