package mediacodec;

/**
 * Scores a candidate: 1 when it fits, 0 when not.
 */
public interface Predicate {
    /**
     * Typed as int, so callers test for 1 rather than for true.
     */
    int matches(Object obj);
}
