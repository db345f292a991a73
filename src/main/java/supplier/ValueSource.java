package supplier;

/**
 * Supplies a value.
 */
public interface ValueSource {
    /**
     * The result is a raw Object, and callers cast it to the type they expect.
     */
    Object get();
}
