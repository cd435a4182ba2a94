package bg.syriren.biss.all;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * rgValue points to cValue consecutive blobs, so the count must match what that pointer addresses.
 */
public class CryptAttribute extends Structure {

    /**
     * Points to a null-terminated string constant that identifies the attribute.
     */
    public String pszObjId;

    /**
     * Number of values included in rgValue.
     */
    public int cValue;

    /**
     * Array of values for the attribute.
     */
    public DataBlobByReference rgValue;

    @Override
    protected List<String> getFieldOrder() {
        // This must follow the native field order, because JNA computes offsets from it.
        return Arrays.asList("pszObjId", "cValue", "rgValue");
    }
}
