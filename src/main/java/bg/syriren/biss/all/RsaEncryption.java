/*
 * Encrypts bytes with an RSA public key through the JCE Cipher, and offers a shortcut that
 * encrypts a string for a certificate's key and returns the result as Base64 text.
 */
package bg.syriren.biss.all;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryption {

    private static final String RSA_ALGORITHM = "RSA";

    public static byte[] encrypt(PublicKey publicKey,
                                 byte[] secretMessage) {
        try {
            // The bare "RSA" transformation leaves mode and padding to the provider's defaults,
            // and the single doFinal call means the input must fit in one RSA block.
            Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(secretMessage);
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String encryptForCertificate(String data, X509Certificate certificate) {
        // getBytes() uses the platform default charset, so the encrypted bytes can differ between
        // machines for non-ASCII input.
        byte[] encrypted = encrypt(certificate.getPublicKey(), data.getBytes());
        return Base64.getEncoder().encodeToString(encrypted);
    }
}
