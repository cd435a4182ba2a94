/*
 * Snaps a requested RSA key size to the nearest of 2048, 3072 or 4096, with null giving 3072.
 */
package bg.syriren.biss.all;

import java.util.Objects;

public class KeySizeRequest {

    public static final int MIN_KEY_SIZE = 2048;
    public static final int DEFAULT_KEY_SIZE = 3072;
    public static final int MAX_KEY_SIZE = 4096;
    /**
     * Midpoints between the sizes: 2048 + 1024/2 = 2560 and 3072 + 1024/2 = 3584.
     */
    private static final int THRESHOLD_LOW = MIN_KEY_SIZE + ((DEFAULT_KEY_SIZE - MIN_KEY_SIZE) / 2);
    private static final int THRESHOLD_HIGH = DEFAULT_KEY_SIZE + ((MAX_KEY_SIZE - DEFAULT_KEY_SIZE) / 2);

    private Integer keySize;

    public KeySizeRequest() {
        keySize = DEFAULT_KEY_SIZE;
    }

    public KeySizeRequest( Integer keySize ) {
        setKeySize(keySize);
    }

    public Integer getKeySize() {
        return keySize;
    }

    public void setKeySize( Integer keySize ) {
        if (Objects.isNull(keySize)) {
            this.keySize = DEFAULT_KEY_SIZE;
            return;
        }
        // Both thresholds map to 3072: 2559 gives 2048, 2560 and 3584 give 3072, 3585 gives 4096;
        // values outside the range, such as 1024 or 8192, are clamped to the ends.
        if (keySize < THRESHOLD_LOW) {
            this.keySize = MIN_KEY_SIZE;
        } else if (keySize > THRESHOLD_HIGH) {
            this.keySize = MAX_KEY_SIZE;
        } else {
            this.keySize = DEFAULT_KEY_SIZE;
        }
    }

    @Override
    public String toString() {
        return "KeySizeRequest{" +
                "keySize=" + keySize +
                '}';
    }
}
