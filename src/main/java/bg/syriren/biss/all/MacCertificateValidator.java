package bg.syriren.biss.all;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link CertificateValidator}, чиято реализация е вързана към macOS KeychainStore.
 */
public class MacCertificateValidator implements CertificateValidator {

    private static final Logger LOGGER = LogManager.getLogger(MacCertificateValidator.class);
    private static final int MAX_CHAIN_DEPTH = 10;
    private static final String KEYSTORE_TYPE = "KeychainStore";
    private static final String CERT_TYPE = "X.509";
    private static final String[] CA_FILE_NAMES = {
            "B-TrustOperationalACA.cer",
            "B-TrustRootACA.cer",
            "TestOperACA.cer",
            "TestRootACA.cer"
    };
    private static final Object LOCK = new Object();

    /** Кеш на заредените B-Trust CA сертификати. */
    private static List cachedCaCerts;
    /** Времена на последна промяна на файловете, по път до файла. */
    private static Map cachedCaFileStamps;

    @Override
    public boolean isTrusted(X509Certificate certificate) {
        try {
            Map trustAnchors = loadTrustAnchors();
            return buildAndVerifyChain(certificate, trustAnchors);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            LOGGER.error("{}: {}", AppConfiguration.getLocalizedText("log.mac.validation.error"), e.getMessage());
            throw new CryptoException(e);
        }
    }

    /**
     * Зарежда trust anchors – KeychainStore сертификати и всички B-Trust CA файлове.
     *
     * @return Map от canonical subject и {@link X509Certificate}.
     */
    private Map loadTrustAnchors()
            throws IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            CertificateException {
        Map map = new HashMap();
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        keyStore.load(null, null);

        Enumeration aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            if (keyStore.isCertificateEntry(alias)) {
                Certificate certificate = keyStore.getCertificate(alias);
                if (certificate instanceof X509Certificate x509Certificate) {
                    map.putIfAbsent(canonicalSubject(x509Certificate), x509Certificate);
                }
            }
        }

        for (X509Certificate caCert : (List<X509Certificate>) loadBTrustCaCerts()) {
            map.putIfAbsent(canonicalSubject(caCert), caCert);
        }

        return map;
    }

    /**
     * Зарежда B-Trust CA сертификатите от локални файлове; кешът се ползва,
     * докато файловете не са променени.
     *
     * @return неизменна {@link List} с {@link X509Certificate}.
     */
    static List loadBTrustCaCerts() throws IOException, CertificateException {
        synchronized (LOCK) {
            String basePath = AppConfiguration.getInstance().getAppFolder() + "/BTrustCA/";
            HashMap stamps = new HashMap();
            List<File> caFiles = new ArrayList<>(CA_FILE_NAMES.length);
            for (String caFileName : CA_FILE_NAMES) {
                File caFile = new File(basePath + "oper/" + caFileName);
                File resolvedFile = caFile.exists() ? caFile : new File(basePath + "root/" + caFileName);
                caFiles.add(resolvedFile);
                stamps.put(resolvedFile.getPath(), resolvedFile.exists() ? resolvedFile.lastModified() : -1L);
            }

            boolean cacheValid = cachedCaCerts != null && stamps.equals(cachedCaFileStamps);
            if (cacheValid) {
                return cachedCaCerts;
            }

            CertificateFactory certificateFactory = CertificateFactory.getInstance(CERT_TYPE);
            List certificates = new ArrayList(caFiles.size());
            for (File caFile : caFiles) {
                if (!caFile.exists()) {
                    LOGGER.warn("B-Trust CA file not found: {}", caFile.getPath());
                    continue;
                }
                try (FileInputStream inputStream = new FileInputStream(caFile)) {
                    X509Certificate x509Certificate = (X509Certificate)
                            certificateFactory.generateCertificate(inputStream);
                    certificates.add(x509Certificate);
                }
            }

            cachedCaCerts = List.copyOf(certificates);
            cachedCaFileStamps = stamps;
            return cachedCaCerts;
        }
    }

    /**
     * Изгражда и валидира chain-а за дадения end-entity сертификат.
     *
     * @param endEntity end-entity сертификат
     * @param trustAnchors намерени trust anchors
     * @return {@code true}, ако chain-ът е валиден
     */
    private boolean buildAndVerifyChain(X509Certificate endEntity, Map trustAnchors) {
        X509Certificate currentCertificate = endEntity;
        int depth = 0;

        while (depth < MAX_CHAIN_DEPTH) {
            try {
                currentCertificate.checkValidity();
                if (isSelfSigned(currentCertificate)) {
                    return isTrustAnchor(currentCertificate, trustAnchors);
                }

                X509Certificate issuerCertificate =
                        (X509Certificate) trustAnchors.get(canonicalIssuer(currentCertificate));
                if (issuerCertificate == null || issuerCertificate.getBasicConstraints() < 0) {
                    LOGGER.warn("Issuer not found or not a CA for certificate: {}", currentCertificate.getSubjectX500Principal());
                    return false;
                }

                currentCertificate.verify(issuerCertificate.getPublicKey());
                currentCertificate = issuerCertificate;
                depth++;
            } catch (GeneralSecurityException e) {
                LOGGER.error("Certificate chain validation failed", e);
                return false;
            }
        }

        return false;
    }

    /**
     * Проверява дали self-signed сертификатът е един от намерените trust anchors.
     *
     * @param certificate self-signed сертификат
     * @param trustAnchors намерени trust anchors
     * @return {@code true}, ако е trust anchor
     */
    private boolean isTrustAnchor(X509Certificate certificate, Map trustAnchors) {
        X509Certificate matchingTrustAnchor = (X509Certificate)
                trustAnchors.get(canonicalSubject(certificate));
        return matchingTrustAnchor != null && matchingTrustAnchor.equals(certificate);
    }

    /**
     * Проверява дали сертификатът е self-signed.
     *
     * @param certificate сертификат
     * @return {@code true}, ако subject и issuer съвпадат
     */
    private boolean isSelfSigned(X509Certificate certificate) {
        return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
    }

    /**
     * Връща canonical представяне на subject DN.
     *
     * @param certificate сертификат
     * @return canonical subject string
     */
    private String canonicalSubject(X509Certificate certificate) {
        return certificate.getSubjectX500Principal().getName("CANONICAL");
    }

    /**
     * Връща canonical представяне на issuer DN.
     *
     * @param certificate сертификат
     * @return canonical issuer string
     */
    private String canonicalIssuer(X509Certificate certificate) {
        return certificate.getIssuerX500Principal().getName("CANONICAL");
    }
}
