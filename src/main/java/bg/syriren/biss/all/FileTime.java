package bg.syriren.biss.all;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Two halves of one 64-bit value. Since Java int is signed, combine them as ((long) high << 32) |
 * (low & 0xFFFFFFFFL).
 */
public class FileTime extends Structure {

    /**
     * A 32-bit unsigned integer that contains the lower 32 bits of the file time.
     */
    public int dwLowDateTime;

    /**
     * A 32-bit unsigned integer that contains the higher 32 bits of the file time.
     */
    public int dwHighDateTime;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("dwLowDateTime", "dwHighDateTime");
    }
}
