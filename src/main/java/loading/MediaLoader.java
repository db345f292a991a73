package loading;

/**
 * A load and the source it reads.
 */
public final class MediaLoader {
    /**
     * Typed as Object, so users must cast it; it is null until assigned.
     */
    public Object source;
}
