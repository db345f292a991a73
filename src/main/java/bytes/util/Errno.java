/*
 * Keeps one int per thread, starting at 0, which the static methods read and write.
 */
package bytes.util;

public final class Errno {
    public static final ThreadLocalSource errnoStore = new ThreadLocalSource(0);

    public static int get() {
        return (int) errnoStore.get();
    }

    /**
     * True only when the calling thread's stored value is 35.
     */
    public static boolean isEdeadlk() {
        return Errno.get() == 35;
    }

    public static void set(int errno) {
        errnoStore.set(errno);
    }

    /**
     * Shows the calling thread's value, since the instance holds no state of its own.
     */
    @Override
    public final String toString() {
        return "Errno[" + Errno.get() + "]";
    }

}
