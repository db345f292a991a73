/*
 * Wraps an app asset as a WebView response, with its MIME type guessed from the path's file
 * extension.
 */
package webassets;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves files from the app's assets folder to the WebView.
 */
public final class AssetHandler {
    public final Context context;

    public AssetHandler(Context context) {
        this.context = context;
    }

    public WebResourceResponse handle(String path) {
        try {
            return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, this.context.getAssets().open(path));
        } catch (IOException e) {
            // An asset that cannot be opened gives null instead of an error response.
            return null;
        }
    }
}
