/*
 * Checks RSA signatures with the JCA and hands certificate trust to a validator chosen by
 * operating system. verifySignature maps a digest name to an RSA signature algorithm and first
 * verifies over the raw message. If that fails, it verifies again over the message's digest, which
 * accepts signers that signed a precomputed hash. Both name mappers drop hyphens and lowercase the
 * name. An unsupported name gives null.
 */
package bg.syriren.biss.all;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignatureVerifier {

    private static final Logger LOGGER = LogManager.getLogger(SignatureVerifier.class.getName());

    /*
     * Проверява валиден ли е електронният подпис.
     */
    public boolean verifySignature(byte[] messageToVerify, byte[] signature, X509Certificate certificate, String digest) {
        try {
            boolean result = false;
            String signatureAlgorithm = toSignatureAlgorithm(digest);
            Signature jsign = Signature.getInstance(signatureAlgorithm);
            jsign.initVerify(certificate);
            jsign.update(messageToVerify);
            result = jsign.verify(signature);
            if (!result) {
                // verify resets the Signature to its initVerify state, so this update starts a new
                // check with the same key, over the digest bytes instead of the message.
                jsign.update(digest(messageToVerify, digest));
                result = jsign.verify(signature);
            }

            return result;
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            LOGGER.error(e.getMessage(), e);
            // Only this exact message, ignoring case, becomes the "signature.encoding.error" key;
            // any other failure is wrapped as is.
            if (e.getMessage().equalsIgnoreCase("Signature encoding error")) {
                throw new CryptoException("signature.encoding.error");
            }
            throw new CryptoException(e);
        }
    }

    /**
     * Проверява доверен ли е сертификата.
     * @param certificate Сертификатът, който проверяваме
     * @return true или false.
     */
    public boolean isCertificateTrusted(X509Certificate certificate) {
        // An operating system outside the three checked here leaves the result false, and a
        // CryptoException from a validator is logged and counts as untrusted.
        boolean isTrusted = false;
        try {
            if (SystemUtils.getOperatingSystem() == OperatingSystem.WINDOWS) {
                isTrusted = new WindowsCertificateValidator().isTrusted(certificate);
            } else if (SystemUtils.getOperatingSystem() == OperatingSystem.MAC) {
                isTrusted = new MacCertificateValidator().isTrusted(certificate);
            } else if (SystemUtils.getOperatingSystem() == OperatingSystem.LINUX) {
                isTrusted = new LinuxCertificateValidator().isTrusted(certificate);
            }
        } catch (CryptoException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return isTrusted;
    }

    private String toSignatureAlgorithm(String digest) {
        String digestToSignature = null;
        // For example, "SHA-256" becomes "sha256" and then "SHA256withRSA"; "md5" matches no case
        // and returns null.
        switch (digest.replace("-", "").toLowerCase()) {
            case "sha256":
                digestToSignature = "SHA256withRSA";
                break;
            case "sha384":
                digestToSignature = "SHA384withRSA";
                break;
            case "sha512":
                digestToSignature = "SHA512withRSA";
                break;
            case "sha1":
                digestToSignature = "SHA1withRSA";
                break;
        }

        return digestToSignature;
    }

    /*
     * Връща дайджест-а съответстващ на подписа.
     */
    private byte[] digest(byte[] message, String digest) {
        try {
            return MessageDigest.getInstance(toDigestAlgorithm(digest)).digest(message);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(e.getMessage());
            throw new CryptoException(e);
        }
    }

    /*
     * Връща алгоритъма за дайджест съответстващ на подписа.
     */
    private String toDigestAlgorithm(String digest) {
        String digestAlgorithm = null;
        // Same normalization as toSignatureAlgorithm, so the fallback digest uses the hash named
        // by the signature algorithm, for example "sha-384" gives "SHA-384".
        switch (digest.replace("-", "").toLowerCase()) {
            case "sha256":
                digestAlgorithm = "SHA-256";
                break;
            case "sha384":
                digestAlgorithm = "SHA-384";
                break;
            case "sha512":
                digestAlgorithm = "SHA-512";
                break;
            case "sha1":
                digestAlgorithm = "SHA-1";
                break;
        }
        return digestAlgorithm;
    }

}
