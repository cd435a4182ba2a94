/*
 * JNA mapping of a native key provider info structure: container and provider names as wide
 * strings, provider type, flags, parameter count and array, and key spec.
 */
package bg.syriren.biss.all;

import com.sun.jna.Structure;
import com.sun.jna.WString;

import java.util.Arrays;
import java.util.List;

public class KeyProvInfo extends Structure {

    public WString pwszContainerName;

    public WString pwszProvName;

    public int dwProvType;

    private static final String DW_FLAGS = "dwFlags";

    public int dwFlags;

    /**
     * The number of CRYPT_KEY_PROV_PARAM elements in the array indicated by rgProvParam.
     */
    public int cProvParam;

    /**
     * JNA lays out an array of ByReference structures as pointers, so this field fills one pointer
     * slot.
     */
    public KeyProvParamByReference[] rgProvParam = new KeyProvParamByReference[1];

    public int dwKeySpec;


    /**
     * @see Structure#getFieldOrder
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("pwszContainerName", "pwszProvName", "dwProvType", DW_FLAGS, "cProvParam", "rgProvParam", "dwKeySpec");
    }

}
