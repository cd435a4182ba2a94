/*
 * Checks whether an origin matches a set of signer certificates by comparing the origin's last
 * path segment, ignoring case, with the common name in each Base64-encoded certificate's subject.
 * The constructor extracts that segment once, and isOriginValid parses and checks the certificates
 * in array order.
 */
package bg.syriren.biss.all;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OriginChecker {
    private static final Logger logger = LogManager.getLogger(OriginChecker.class.getName());
    private String originName;
    private String[] signedContentsCert;

    public OriginChecker(String origin, String[] signedContentsCert) {
        // Only the text after the last slash is kept, so "a/b/host" gives "host"; String.split
        // drops trailing empty strings, so "a/host/" also gives "host".
        String[] parts = origin.split("/");
        originName = parts[parts.length - 1];
        this.signedContentsCert = signedContentsCert;
    }

    /**
     * Returns false at the first parsed certificate whose common name differs, and false for an
     * empty array. A parse failure sets the flag to false without stopping the loop, so the result
     * follows the last certificate examined.
     */
    public boolean isOriginValid() {
        boolean originOk = false;
        Certificate certificate = null;
        for (String cert : signedContentsCert) {
            try {
                certificate = parseCertificate(cert);
                String dn = ((X509Certificate) certificate).getSubjectX500Principal().toString();
                logger.info("Origin: " + originName);
                logger.info("CN: " + CertificateUtils.getCommonNameFromDn(dn));
                originOk = this.originName.equalsIgnoreCase(CertificateUtils.getCommonNameFromDn(dn));
                if (!originOk) {
                    return false;
                }
            } catch (OriginCertificateException e) {
                logger.error(e.getMessage(), e);
                originOk = false;
            }
        }
        return originOk;
    }

    /**
     * Input that is not valid Base64 makes the decoder throw IllegalArgumentException, which is
     * not caught here; only CertificateException is wrapped in OriginCertificateException.
     */
    private Certificate parseCertificate(String cert) {
        CertificateFactory cf;
        ByteArrayInputStream input = null;
        try {
            cf = CertificateFactory.getInstance("X.509");
            input = new ByteArrayInputStream(Base64.getDecoder().decode(cert));
            return cf.generateCertificate(input);
        } catch (CertificateException e) {
            logger.error(e.getMessage());
            throw new OriginCertificateException(e);
        }
    }
}
