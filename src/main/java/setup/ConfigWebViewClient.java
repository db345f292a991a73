package setup;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import routing.RequestRouter;

/**
 * WebView client of the setup wizard: local asset requests are answered by the router.
 */
public final class ConfigWebViewClient extends WebViewClient {
    public final RequestRouter router;

    public ConfigWebViewClient(RequestRouter router) {
        this.router = router;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // This runs on a WebView background thread, and a null result lets WebView load the URL
        // itself.
        return this.router.route(request.getUrl());
    }
}
