/*
 * Checks a signed JWS request and returns its payload as a typed object only when the signer's
 * certificate grants the needed rights. parse runs the steps in order: verifySignature reads the
 * first x5c certificate into the cert field and checks the RSA signature, isKnownIssuer ties the
 * certificate to one of two ACA certificate files, and hasAdminFunction or hasRenewFunction look
 * for flag text in certificate extensions. cert is shared state set by verifySignature, and a
 * fresh parser is built for each call.
 */
package bg.syriren.biss.all;

import com.google.gson.Gson;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JwsRequestParser {
    public static final String RENEW_FUNCTION_FLAG = "BISS ENABLE RENEW FUNCTIONS";
    public static final String ADMIN_FUNCTION_FLAG = "BISS ENABLE ADMINISTRATIVE FUNCTIONS";

    /**
     * Signer certificate of the request being parsed; null until verifySignature sets it.
     */
    private X509Certificate cert;

    private static final Logger LOGGER = LogManager.getLogger(JwsRequestParser.class.getName());

    private JwsRequestParser() {
        this.cert = null;
    }

    /**
     * Fails with RequestValidationException: error.request.mandatory-params when verification
     * fails, error.insufficient-privileges when rights don't fit. Example: a certificate with only
     * the renew flag is rejected for adminOnly=true and accepted for adminOnly=false.
     */
    public static <T> T parse(JwsRequest request, Class<T> type, boolean adminOnly) {
        request.parseRequest();

        JwsRequestParser parser = new JwsRequestParser();
        String payloadStr = parser.verifyAndExtractPayload(request.getJwsData());
        // The admin flag satisfies both modes; the renew flag counts only when adminOnly is false.
        if (parser.hasAdminFunction()
                || (!adminOnly && parser.hasRenewFunction())) {
            return ((Gson) AppConfiguration.getBeanByName("Gson")).fromJson(payloadStr, type);
        }

        throw new RequestValidationException("error.insufficient-privileges");
    }

    /**
     * Returns the signer certificate without checking the signature or issuer; any parse or decode
     * failure, such as a header without an x5c chain, is rethrown wrapped in RuntimeException.
     */
    public static X509Certificate extractCertificate(String jws) {
        try {
            JWSObject jwsObject = JWSObject.parse(jws);
            return CertificateUtils.certificateFromBytes(
                    jwsObject.getHeader().getX509CertChain().get(0).decode());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both checks run before either result is looked at, and parse, certificate or signature
     * errors are reported with the same error.request.mandatory-params code as a failed check.
     */
    private String verifyAndExtractPayload(String jws) {
        try {
            boolean signatureVerified = verifySignature(jws);
            // isKnownIssuer reads cert, so it relies on verifySignature having set it on the line
            // above.
            boolean knownIssuer = isKnownIssuer();

            if (!signatureVerified || !knownIssuer) {
                LOGGER.info("SIGNED JSON OR CERTIFICATE NOT VERIFIED");
                throw new RequestValidationException("error.request.mandatory-params");
            }

            LOGGER.info("SIGNED JSON AND CERTIFICATE VERIFIED");
            JWSObject jwsObject = JWSObject.parse(jws);
            return jwsObject.getPayload().toString();
        } catch (JOSEException | ParseException | IOException | CertificateException e) {
            e.printStackTrace();
            throw new RequestValidationException("error.request.mandatory-params");
        }
    }

    private boolean verifySignature(String jws)
            throws IOException, CertificateException, JOSEException, ParseException {
        JWSObject jwsObject = JWSObject.parse(jws);
        LOGGER.info("PAYLOAD: " + jwsObject.getPayload());
        Base64 base64 = jwsObject.getHeader().getX509CertChain().get(0);
        LOGGER.info("BASE64 ENCODED CERTIFICATE : " + base64.toString());
        cert = CertificateUtils.certificateFromBytes(base64.decode());
        RSAKey rsaKey = new RSAKey.Builder((RSAPublicKey) cert.getPublicKey()).build();

        return jwsObject.verify(new RSASSAVerifier(rsaKey.toRSAPublicKey()));
    }

    private boolean isKnownIssuer() {
        // No authority key id, or one matching neither AcaKeyIdentifier value (compared
        // case-insensitively, test identifier first), means the issuer is rejected.
        if (CertificateUtils.getAuthorityKeyId(cert) != null) {
            if (AcaKeyIdentifier.TEST_ACA_SUBJECT_KEY_IDENTIFIER.getValue()
                    .equalsIgnoreCase(CertificateUtils.getAuthorityKeyId(cert))) {
                return isIssuedBy("TestOperACA.cer");
            } else if (AcaKeyIdentifier.ACA_SUBJECT_KEY_IDENTIFIER.getValue()
                    .equalsIgnoreCase(CertificateUtils.getAuthorityKeyId(cert))) {
                return isIssuedBy("B-TrustOperationalACA.cer");
            }
        }
        LOGGER.error("[ERROR] UNKNOWN CERTIFICATE ISSUER");
        return false;
    }

    /**
     * The certificate must be signed by that operational ACA, whose certificate is in the app
     * folder's BTrustCA/oper, and be valid now.
     */
    private boolean isIssuedBy(String acaFileName) {
        // The ACA certificate is read from disk on each call; a missing or unreadable file becomes
        // a false result instead of an exception.
        try (InputStream in = new FileInputStream(AppConfiguration.getInstance().getAppFolder() + "/BTrustCA/oper/" + acaFileName)) {
            X509Certificate aca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            // A wrong signer or an expired or not-yet-valid certificate throws a
            // GeneralSecurityException subclass, which turns into false below.
            cert.verify(aca.getPublicKey());
            cert.checkValidity();
            return true;
        } catch (IOException | GeneralSecurityException e) {
            LOGGER.error("[ERROR] CERTIFICATE NOT ISSUED BY " + acaFileName + " OR NOT VALID: " + e.getMessage());
            return false;
        }
    }

    private boolean hasRenewFunction() {
        String renewEnabledString = CertificateUtils.getExtension100Value(cert);
        LOGGER.info("RENEW ENABLED STRING IN CERTIFICATE: " + renewEnabledString);
        return renewEnabledString != null && renewEnabledString.contains(RENEW_FUNCTION_FLAG);
    }

    private boolean hasAdminFunction() {
        String adminEnabledString = CertificateUtils.getExtension200Value(cert);
        LOGGER.info("ADMIN ENABLED STRING IN CERTIFICATE: " + adminEnabledString);
        return adminEnabledString != null && adminEnabledString.contains(ADMIN_FUNCTION_FLAG);
    }
}
