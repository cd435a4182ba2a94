/*
 * Certificate validator whose isTrusted check returns true for every certificate passed in.
 */
package bg.syriren.biss.all;

import java.security.cert.X509Certificate;

public class AcceptAllFilter implements CertificateValidator {
    @Override
    public boolean isTrusted(X509Certificate x509Certificate) {
        return true;
    }

}
