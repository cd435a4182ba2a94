package bg.syriren.biss.all;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping of the native CERT_PUBLIC_KEY_INFO: a public key and its algorithm. Both members are
 * embedded by value, so their fields follow each other directly in memory.
 */
public class CryptKeyInfo extends Structure {

    /**
     * The public key algorithm and its parameters.
     */
    public CryptAlgorithmIdentifier Algorithm;

    /**
     * The encoded public key.
     */
    public BitBlob PublicKey;

    /**
     * @see Structure#getFieldOrder
     */
    @Override
    protected List<String> getFieldOrder() {
        // JNA lays out memory in this order, so it must match the native declaration.
        return Arrays.asList("Algorithm", "PublicKey");
    }
}
