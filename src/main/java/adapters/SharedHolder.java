package adapters;

import codec.BufferEnqueuer;

/**
 * Holds one shared object; kind tells what it is for.
 */
public final class SharedHolder implements BufferEnqueuer {
    /**
     * Kept as a plain Object; what it holds is told by kind.
     */
    public final Object target;
    public final int kind;

    public SharedHolder(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
}
