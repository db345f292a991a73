/*
 * A ThreadLocal whose first value in each thread depends on kind: 0 gives Integer 0 (used by
 * Errno), 1 a SecureRandom (used by MiscUtils), 2 a SecureRandomSource, and any other kind a
 * Random.
 */
package bytes.util;

import random.SecureRandomSource;

import java.security.SecureRandom;
import java.util.Random;

public final class ThreadLocalSource extends ThreadLocal<Object> {
    public final int kind;

    public ThreadLocalSource(int kind) {
        this.kind = kind;
    }

    /**
     * Runs lazily on a thread's first get when no set came before, so each thread gets its own
     * instance.
     */
    @Override
    public final Object initialValue() {
        switch(this.kind) {
            case 0:
                return 0;
            case 1:
                return new SecureRandom();
            case 2:
                return new SecureRandomSource();
            default:
                return new Random();
        }
    }

}
