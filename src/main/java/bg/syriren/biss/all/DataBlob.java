package bg.syriren.biss.all;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * A length-prefixed block of native data.
 */
public class DataBlob extends Structure {

    /**
     * The number of octets in the pbData member.
     */
    public int cbData;

    /**
     * The data buffer.
     */
    public Pointer pbData;

    /**
     * @see Structure#getFieldOrder
     */
    @Override
    protected List<String> getFieldOrder() {
        // cbData comes before pbData as in the native layout. cbData must equal the number of
        // bytes at pbData.
        return Arrays.asList("cbData", "pbData");
    }
}
