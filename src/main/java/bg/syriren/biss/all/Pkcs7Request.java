/*
 * Request holding a Base64 signer certificate, Base64 content and a provider name. parseRequest
 * decodes the first two into certificate and decodedContent, and those decoded values are what the
 * getters return.
 */
package bg.syriren.biss.all;

import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Pkcs7Request {
    private static final Logger LOGGER = LogManager.getLogger(Pkcs7Request.class.getName());
    private String signerCert;
    private String content;
    private String csp_provider;
    private X509Certificate certificate;
    private byte[] decodedContent;

    public Pkcs7Request() {
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public byte[] getDecodeContent() {
        return decodedContent;
    }

    public String getCspProvider() {
        return csp_provider;
    }

    /**
     * Dereferences certificate and decodedContent, so this throws NullPointerException unless
     * parseRequest has already succeeded.
     */
    @Override
    public String toString() {
        return "PKCS7Request{" +
                "signerCert=" + certificate.getSerialNumber() +
                ", content=" + decodedContent.length +
                ", csp_provider='" + csp_provider + '\'' +
                '}';
    }


    /**
     * Any failure to read the certificate is logged and turned into error.request.cert-not-found.
     * Invalid Base64 in content instead throws IllegalArgumentException from the decoder, which is
     * not caught here.
     */
    public void parseRequest() {
        try {
            certificate = CertificateUtils.certificateFromBase64(signerCert);
        }
        catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new PinException("error.request.cert-not-found");
        }
        decodedContent = Base64.getDecoder().decode(content);
    }

}
