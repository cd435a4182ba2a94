package bg.syriren.biss.all;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Native bit string. cbData counts whole octets, and cUnusedBits says how many bits of the most
 * significant octet are ignored.
 */
public class BitBlob extends Structure {

    private static final String CB_DATA = "cbData";

    private static final String PB_DATA = "pbData";

    /**
     * The number of octets in the pbData member.
     */
    public int cbData;

    /**
     * The bit string data.
     */
    public Pointer pbData;

    /**
     * If the most significant octet of pbData is partially used, this member indicates the number of unused
     * bits that should be ignored in that octet.
     */
    public int cUnusedBits;

    /**
     * @see Structure#getFieldOrder
     */
    @Override
    protected List<String> getFieldOrder() {
        // The constants must stay equal to the field names, because JNA resolves fields by these
        // strings in this order.
        return Arrays.asList(CB_DATA, PB_DATA, "cUnusedBits");
    }
}
