package bg.syriren.biss.all;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping in which Parameters is embedded by value, not by pointer, so its fields follow
 * pszObjId directly in memory.
 */
public class CryptAlgorithmIdentifier extends Structure {

    /**
     * The OID of the algorithm.
     */
    public String pszObjId;

    /**
     * The algorithm parameters.
     */
    public DataBlob Parameters;

    /**
     * @see Structure#getFieldOrder
     */
    @Override
    protected List<String> getFieldOrder() {
        // JNA lays out memory in this order, so it must match the native declaration.
        return Arrays.asList("pszObjId", "Parameters");
    }
}
