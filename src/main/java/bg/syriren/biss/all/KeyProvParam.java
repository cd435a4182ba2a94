package bg.syriren.biss.all;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class KeyProvParam extends Structure {

    /**
     * Identifier of the parameter.
     */
    public int dwParam;

    /**
     * Pointer to the data for the parameter.
     */
    public Pointer pbData;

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
        // pbData is a pointer, as in the native structure; cbData is the length of its data.
        return Arrays.asList("dwParam", "pbData", "cbData", "dwFlags");
    }
}
