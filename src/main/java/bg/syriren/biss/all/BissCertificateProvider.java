/*
 * Lists smart-card certificates and signs data through PKCS11 libraries chosen from the card ATRs.
 * getCertificates resolves the libraries, keeps them in a static field shared by all instances,
 * and collects, filters and selects certificates. sign reuses those libraries, finds the token
 * that holds the certificate, asks for the PIN once and signs each content, closing its token
 * manager on every path.
 */
package bg.syriren.biss.all;

import java.security.cert.X509Certificate;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Certificate provider backed by PKCS11 tokens.
 */
public class BissCertificateProvider extends CertificateProvider {
    
    private static final Logger LOG = LogManager.getLogger(BissCertificateProvider.class.getName());
    
    /**
     * Written on every getCertificates call and read by sign, so signing uses the libraries found
     * by the last listing and resolves its own only when no listing has run.
     */
    private static Set libraries;
    
    @Override
    public Set getCertificates(CertSelector selector, boolean validCerts) {
        Pkcs11TokenManager manager = new Pkcs11TokenManager();
        libraries = manager.getLibrariesForAtrs();
        
        Set certs = manager.collectCertificates(libraries);
        if (validCerts) {
            certs = CertificateUtils.filterValidCertificates(certs);
        }
        
        LOG.info("Certificate set size " + certs.size());
        
        certs = filterCertificates(certs, selector);
        // Emptiness is checked after the selector, so cards holding only non-matching or expired
        // certificates also raise this error.
        if (certs.isEmpty()) {
            throw new CertificateRuntimeException("error.no-certs-found");
        }
        return certs;
    }

    @Override
    public byte[][] sign(byte[][] contents, X509Certificate cert, String hashAlgorithm) {
        Pkcs11TokenManager manager = new Pkcs11TokenManager();
        if (libraries == null) {
            libraries = manager.getLibrariesForAtrs();
        }
        try {
            manager.findTokenInSet(libraries, cert);
            
            // The PIN is asked once and reused for every content.
            String pin = DialogUtils.promptPinForCertificate(new SmartCardTokenManager() { @Override public String checkPin(char[] p) { return manager.tryLogin(p); } }, cert);
        
            // Signatures keep the order of the contents. An empty input gives an empty array after
            // the PIN prompt.
            byte[][] result = new byte[contents.length][];
            for (int i = 0; i < result.length; i++) {
                result[i] = manager.sign(contents[i], cert, hashAlgorithm, pin.toCharArray());
            }
            return result;
        } finally {
            // Runs also when the PIN prompt or a signature throws, so the manager is released on
            // every path.
            manager.close();
        }
    }
    
}
