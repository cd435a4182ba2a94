/*
 * RSA encryption and decryption with JCA keys, plus a helper that encrypts a string under a
 * certificate's public key and returns Base64 text; encodeNewPins uses that helper for the new PIN
 * and PUK.
 */
package bg.syriren.biss.all;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {
    /**
     * Plain "RSA" leaves mode and padding to the provider; the standard JDK provider uses ECB with
     * PKCS#1 v1.5 padding, which limits plaintext to the key size in bytes minus 11.
     */
    private static final String ALGORITHM = "RSA";

    /**
     * Returns null instead of throwing when the cipher cannot be created, initialized or applied;
     * the stack trace is only printed.
     */
    public static byte[] encrypt(PublicKey key, byte[] plaintext) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(plaintext);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counterpart of encrypt for a private key, with the same null result on failure.
     */
    public static byte[] decrypt(PrivateKey key, byte[] ciphertext) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(ciphertext);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encryptToBase64(String pin, X509Certificate certificate) {
        // getBytes uses the platform default charset to turn the text into bytes.
        byte[] encrypted = RsaCipher.encrypt(certificate.getPublicKey(), pin.getBytes());
        return Base64.getEncoder().encodeToString(encrypted);
    }
}
