package routing;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.List;

import webassets.Route;

/**
 * Hands a WebView request for the local asset domain to the route whose path prefix it starts with.
 */
public final class RequestRouter {
    public static final String DOMAIN = "appassets.androidplatform.net";
    public final List<Route> routes;

    public RequestRouter(List<Route> routes, int flags) {
        this.routes = routes;
    }

    public WebResourceResponse route(Uri uri) {
        String path = uri.getPath();
        if (!DOMAIN.equals(uri.getAuthority()) || path == null) {
            return null;
        }
        // The first matching prefix wins, so a longer prefix must come before a shorter one it
        // extends.
        for (Route route : this.routes) {
            if (path.startsWith(route.path)) {
                // For example, /res/a.png under the prefix /res/ reaches the handler as a.png.
                return route.handler.handle(path.substring(route.path.length()));
            }
        }
        return null;
    }
}
