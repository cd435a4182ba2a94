package bg.syriren.biss.all;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class KeyProvParam extends Structure {

    /**
     * Identifier of the parameter.
     */
    public int dwParam;

    /**
     * The data for the parameter.
     */
    public byte[] pbData;

    /**
     * Number of bytes contained in pbData.
     */
    public int cbData;

    /**
     * Bit flags that can be set in the dwFlags member of the structure to affect the parameter's behavior.
     */
    public int dwFlags;

    /**
     * @see Structure#getFieldOrder
     */
    @Override
    protected List<String> getFieldOrder() {
        // JNA lays out a byte[] field inline and needs it allocated before use. cbData should
        // match its length.
        return Arrays.asList("dwParam", "pbData", "cbData", "dwFlags");
    }
}
