/*
 * Decides trust by building a PKIX path. The JVM's accepted issuers and each self-signed B-Trust
 * CA file become trust anchors. The target and all CA files go into a collection store that the
 * builder searches for intermediates. A path that builds means true. A failed build is logged and
 * answered false, while other security or I/O errors are logged and thrown as CryptoException.
 */
package bg.syriren.biss.all;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link CertificateValidator} for Linux, which has no certificate store of the system: the
 * certificate must chain, through the B-Trust CA files of the app folder, to one of their roots or
 * to a certificate the JVM trusts, with every certificate valid now and every issuer a CA.
 * Revocation is not checked.
 */
public class LinuxCertificateValidator implements CertificateValidator {

    private static final Logger LOGGER = LogManager.getLogger(LinuxCertificateValidator.class);

    @Override
    public boolean isTrusted(X509Certificate certificate) {
        try {
            Set<TrustAnchor> trustAnchors = new HashSet<>();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform default trust store; only its
            // first trust manager is read, cast to X509TrustManager.
            trustManagerFactory.init((KeyStore) null);
            for (X509Certificate trusted : ((X509TrustManager) trustManagerFactory.getTrustManagers()[0]).getAcceptedIssuers()) {
                trustAnchors.add(new TrustAnchor(trusted, null));
            }
            // A mutable copy, because the CA certificates are appended below; List.of rejects a
            // null certificate with NullPointerException.
            List<X509Certificate> certificates = new ArrayList<>(List.of(certificate));
            for (X509Certificate caCertificate : (List<X509Certificate>) MacCertificateValidator.loadBTrustCaCerts()) {
                certificates.add(caCertificate);
                // Self-signed CA files are roots and become anchors as well; the others serve only
                // as intermediates in the store.
                if (CertificateUtils.isSelfSigned(caCertificate)) {
                    trustAnchors.add(new TrustAnchor(caCertificate, null));
                }
            }
            X509CertSelector target = new X509CertSelector();
            // Matching this exact certificate makes the builder end the path at it and at no other
            // certificate.
            target.setCertificate(certificate);
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustAnchors, target);
            // PKIX parameters check revocation by default, which would need CRL or OCSP data that
            // is not supplied here.
            parameters.setRevocationEnabled(false);
            parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates)));
            CertPathBuilder.getInstance("PKIX").build(parameters);
            return true;
        } catch (CertPathBuilderException e) {
            LOGGER.warn("No trusted chain for certificate: {}: {}", certificate.getSubjectX500Principal(), e.getMessage());
            return false;
        } catch (GeneralSecurityException | IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new CryptoException(e);
        }
    }
}
