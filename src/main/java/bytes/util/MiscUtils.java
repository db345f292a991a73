/*
 * Small helpers for argument checks, a per-thread SecureRandom, array resizing and compact
 * integer-to-character encoding.
 */
package bytes.util;

import java.lang.reflect.Array;
import java.security.SecureRandom;

public abstract class MiscUtils {
    /**
     * Kind 1 gives each thread its own SecureRandom on first use.
     */
    public static final ThreadLocalSource randomHolder = new ThreadLocalSource(1);

    public static void require(String message, boolean requirement) {
        if(!requirement) {
            throw new IllegalArgumentException(message);
        }
    }

    public static int nextRandomInt() {
        return ((SecureRandom) randomHolder.get()).nextInt();
    }

    /**
     * When growing, insertFromZero pads with nulls at the end, and otherwise at the front. When
     * shrinking, insertFromZero keeps the last newSize elements, and otherwise the first. For
     * example, [a,b,c] resized to 5 without insertFromZero gives [null,null,a,b,c], and to 2 with
     * it gives [b,c]. An equal size returns original itself.
     */
    public static Object[] resizeArray(Class c, Object[] original, int newSize, boolean insertFromZero) {
        if(newSize > original.length) {
            Object[] newArr = (Object[]) Array.newInstance(c, newSize);

            if(insertFromZero) {
                System.arraycopy(original, 0, newArr, 0, original.length);
            } else {
                System.arraycopy(original, 0, newArr, newSize - original.length, original.length);
            }

            return newArr;
        } else if(newSize < original.length) {
            Object[] newArr = (Object[]) Array.newInstance(c, newSize);

            if(insertFromZero) {
                System.arraycopy(original, original.length - newSize, newArr, 0, newSize);
            } else {
                System.arraycopy(original, 0, newArr, 0, newSize);
            }

            return newArr;
        } else {
            return original;
        }
    }

    /**
     * Appends the remainder mod 31 as a char after the quotient. A quotient above 122 is encoded
     * recursively, and otherwise appended as one char if nonzero. For 4000, the quotient 129
     * becomes chars 4 and 5, followed by the remainder 1.
     */
    public static void appendBase31(StringBuilder sb, int value) {
        final int divisor = 31;
        final int int_div = value / divisor;
        final int remainder = value % divisor;

        if(int_div > 0x7a) {
            appendBase31(sb, int_div);
        } else if(int_div != 0) {
            sb.append((char) int_div);
        }

        sb.append((char) remainder);
    }

}
