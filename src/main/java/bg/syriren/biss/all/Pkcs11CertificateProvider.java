/*
 * Supplies certificates and signatures from PKCS#11 smart cards through SmartCardTokenManager.
 * getCertificates collects the token libraries, stores them in the static tokens field, and
 * returns the certificates that match the criteria. sign reuses that stored set and collects a new
 * one only when no earlier call has.
 */
package bg.syriren.biss.all;

import java.security.cert.X509Certificate;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Pkcs11CertificateProvider extends CertificateProvider {

    private static final Logger log = LogManager.getLogger(Pkcs11CertificateProvider.class
            .getName());
    
    /**
     * Shared by every instance and by both methods; getCertificates overwrites it on each call.
     */
    private static Set tokens;

    @Override
    public Set getCertificates(CertSelector criteria, boolean signOnly) {
        SmartCardTokenManager cardManager = new SmartCardTokenManager();
        tokens = cardManager.collectLibraries();

        Set certificates = cardManager.collectCertificates(tokens);
        if (signOnly) {
            certificates = CertificateUtils.filterValidCertificates(certificates);
        }
        log.info("Certificate set size " + certificates.size());
        Set filteredCerts = filterCertificates(certificates, criteria);
        if (filteredCerts.isEmpty()) {
            // An empty result is reported as an error rather than returned as an empty set.
            throw new ProcessException("error.no-certs-found");
        }
        return filteredCerts;
    }

    @Override
    public byte[][] sign(byte[][] data, X509Certificate certificate, String signingAlgorithm) {
        SmartCardTokenManager cardManager = new SmartCardTokenManager();
        if (tokens == null) {
            tokens = cardManager.collectLibraries();
        }

        try {
            cardManager.loadTokenFromModules(tokens, certificate);
            // The PIN is asked for once and reused for every element of data, and the results keep
            // the order of data. The manager is released in the finally block even when the prompt
            // or a signing step throws.
            String pin = DialogUtils.promptPinForCertificate(cardManager, certificate);

            byte[][] signedHashes = new byte[data.length][];
            
            for (int i = 0; i < signedHashes.length; i++) {
                signedHashes[i] = cardManager.sign(data[i], certificate, signingAlgorithm,
                        pin.toCharArray());
            }
            return signedHashes;
            
        } finally {
            cardManager.release();
        }
    }

}
