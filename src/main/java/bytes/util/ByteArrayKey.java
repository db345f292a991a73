/*
 * Wraps a byte array so that maps and sets compare it by contents, because equals and hashCode
 * delegate to Arrays.
 */
package bytes.util;

import java.util.Arrays;

public final class ByteArrayKey {
    public final byte[] bytes;

    public ByteArrayKey(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Copying isolates the key from later changes to original. Wrapping shares the array, so
     * editing it afterwards changes the hash of a key already stored in a map.
     */
    public static ByteArrayKey copyOrWrap(byte[] original, boolean shouldCopy) {
        if (shouldCopy) {
            byte[] b = new byte[original.length];
            System.arraycopy(original, 0, b, 0, original.length);

            return new ByteArrayKey(b);
        } else {
            return new ByteArrayKey(original);
        }
    }

    /**
     * Two null arrays count as equal, and a null array never equals a non-null one.
     */
    @Override public final boolean equals(Object other) {
        if(other instanceof ByteArrayKey) {
            ByteArrayKey that = (ByteArrayKey) other;

            return Arrays.equals(this.bytes, that.bytes);
        } else {
            return false;
        }
    }

    @Override public final int hashCode() {
        return Arrays.hashCode(this.bytes);
    }
}
