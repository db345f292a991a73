package webassets;

/**
 * A path prefix and the handler that serves requests under it.
 */
public final class Route {
    /**
     * The prefix is stored as given, with no slash added or removed.
     */
    public final String path;
    public final AssetHandler handler;

    public Route(String path, AssetHandler handler) {
        this.path = path;
        this.handler = handler;
    }
}
