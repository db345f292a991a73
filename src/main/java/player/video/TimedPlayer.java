/*
 * Drives a web view based media item through its lifecycle. prepare resets the state flags, reads
 * the pre-navigate options and queues a task on the UI thread; initialiseWebView builds and
 * configures a WebView, parks it off screen, optionally loads the page and, if the item is already
 * visible, hands over to startWebView. start either calls startWebView directly or triggers
 * initialisation, while stop and destroy tear the view down through destroyView. The flags
 * visible, initialiseStarted, initialiseFinished and navigated are shared by these methods and
 * decide whether a page load still has to happen. refreshCache separately keeps a locally cached
 * HTML file current and reads a duration from it.
 */
package player.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import app.dataconnector.ConsoleChromeClient;
import app.dataconnector.PageClient;
import download.DownloadTask;
import download.DownloadException;
import app.geometry.HitArea;
import app.scheduling.FileManager;
import app.stat.LogWriter;
import app.tasks.ExpiryTask;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.XmdsConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TimedPlayer extends BasePlayer
{
    /**
     * Null until initialiseWebView builds it and again after destroyView; isDone and notifyVisible
     * both test it for null.
     */
    public WebView webView;
    /**
     * When true the view gets a transparent background and, unless the hardware acceleration mode
     * is 1, a software layer.
     */
    public boolean mWebViewTransparent = true;
    /**
     * Set by start and cleared by stop and prepare; initialiseWebView loads the page and calls
     * startWebView only when this is true.
     */
    public boolean visible = false;
    /**
     * Set by prepare and cleared by stop; start calls initialiseWebView itself only while this is
     * false.
     */
    public boolean initialiseStarted = false;
    /**
     * Set at the end of initialiseWebView; while true, start goes straight to startWebView and a
     * second initialiseWebView call returns early.
     */
    public boolean initialiseFinished = false;
    public String pageLoadErrorTrigger;
    /**
     * Taken from the isPreNavigate option; lets initialiseWebView load the page before the item is
     * shown.
     */
    public boolean preNavigate = false;
    /**
     * Taken from the isForceVisibleOffScreen option; makes a pre-navigated page load with
     * visible=1 even while it is still off screen.
     */
    public boolean forceVisibleOffScreen = false;
    /**
     * Records that loadUrl has been issued so startWebView does not load the page a second time.
     */
    public boolean navigated = false;
    /**
     * Chooses between LOAD_DEFAULT and LOAD_NO_CACHE when initialiseWebView builds the settings.
     */
    public boolean cacheEnabled = true;

    @Override
    public void start(int token) throws Exception {
        Log2.tag("XFA:WebView").verbose("start: %s, preNavigate: %s, initialiseStarted: %s, initialiseFinished: %s, navigated: %s", describe(), preNavigate, initialiseStarted, initialiseFinished, navigated);

        // If the view is already built it is shown at once; visible is set only afterwards, and if
        // initialiseWebView runs below it sees visible as true and calls startWebView itself.
        if (this.initialiseFinished) {
            this.startWebView();
        }

        this.visible = true;
        if (!this.initialiseStarted) {
            this.initialiseWebView();
        }

        // The base class is always started with token 0, whatever token was passed in.
        super.start(0);
    }

    @Override
    public final void stop() {
        Log2.tag("XFA:WebView").verbose("stop: %s", describe());
        // All flags return to their initial values so the next cycle builds a new view and loads
        // the page again.
        this.visible = false;
        this.initialiseStarted = false;
        this.initialiseFinished = false;
        this.navigated = false;

        this.destroyView();

        super.stop();
    }

    @Override
    public final View getView() {
        return webView;
    }

    @Override
    public final boolean isDone() {
        // Is the web view ready?
        return webView != null;
    }

    public final void refreshCache(int updateInterval) {
        // The cache name joins layout, region and media ids, e.g. layout 5, region 12, media 40
        // gives 5_12_40.html.
        String cacheFileName = widgetData.layout.layoutId
                + "_"
                + widgetData.regionId
                + "_"
                + mediaId
                + ".html";

        String cacheFilePath = FileManager.getStorageRoot(player) + File.separator + cacheFileName;
        // cacheFilePath records the location on disk, and uri is overwritten so later buildUri
        // calls point at the local server copy.
        options.put("cacheFilePath", cacheFilePath);

        // We set a local server URI that will point at this file, this way we
        // will not need to copy the file.
        options.put("uri", XmdsConfig.getLocalServerUrl() + cacheFileName);

        boolean doDownload = false;
        try {
            String content;
            File file = FileManager.getFile(player, cacheFileName);

            // The updateInterval option, in minutes, overrides the argument; a non-numeric value
            // throws into the outer catch and leaves the media not ready.
            int mins = Integer.parseInt(options.getStringOr("updateInterval", updateInterval + ""));
            Date now = new Date();

            // With no cached file, or an interval of 0, a download is requested now, and the
            // method gives up if the file still does not exist once the request returns.
            if (!file.exists() || mins == 0) {
                try {
                    ErrorReporter2.submitXmdsRequest(new DownloadTask(
                            player.getApplicationContext(),
                            widgetData.layout.layoutId,
                            Integer.parseInt(widgetData.regionId),
                            mediaId,
                            cacheFileName
                    ));
                } catch (DownloadException e) {
                    ErrorReporter2.dispatchLog(new LogWriter(
                            player.getApplicationContext(),
                            2,
                            "XFA:WebView",
                            e.getMessage()
                    ), true);
                }

                if (!file.exists()) {
                    throw new Exception("File does not exist");
                }
            } else if (
                    file.lastModified() < widgetData.layout.lastModified
                            || (file.lastModified() + (mins * 60000L)) < now.getTime()
            ) {
                // An existing file is still used for this play but refreshed afterwards when it is
                // older than the layout or than the interval; e.g. mins 5 marks a file modified
                // more than 300000 ms ago as stale.
                doDownload = true;
            }

            // Get the requested duration
            // Load the file into a string
            content = Files.asCharSource(file, StandardCharsets.UTF_8).read();

            // Match the regular expression to extract the duration
            try {
                // The duration comes from the first marker comment in the file, e.g. <!--
                // DURATION=30 --> sets duration to 30; a non-numeric value is logged and the
                // current duration stays.
                Matcher m = Pattern.compile("<!-- DURATION=(.*?) -->").matcher(content);
                if (m.find()) {
                    duration = Integer.parseInt(m.group(1));
                }
            } catch (Exception ex) {
                // We would just fall back to the previously specified duration
                ErrorReporter2.dispatchLog(new LogWriter(
                        player.getApplicationContext(),
                        1,
                        "XFA:WebView",
                        "Unable to extract duration. Ex = " + ex.getMessage()
                ), true);
            }
        } catch (Exception e) {
            // Any failure to find, read or parse the file leaves the media not ready and skips the
            // deferred download.
            setReady(false);
            return;
        }

        // The stale-file download is requested only after the existing content has been read, so
        // that content still sets this play's duration.
        if (doDownload) {
            try {
                ErrorReporter2.submitXmdsRequest(new DownloadTask(
                        player.getApplicationContext(),
                        widgetData.layout.layoutId,
                        Integer.parseInt(widgetData.regionId),
                        mediaId,
                        cacheFileName
                ));
            } catch (DownloadException e) {
                ErrorReporter2.dispatchLog(new LogWriter(
                        player.getApplicationContext(),
                        2,
                        "XFA:WebView",
                        e.getMessage()
                ), true);
            }
        }

        // Reached only when a cached file was read; download errors above are logged but do not
        // stop the media becoming ready.
        setReady(true);
    }

    public final void destroyView() {
        Log2.tag("XFA:WebView").verbose("destroyView: %s", describe());
        if (webView != null) {
            try {
                // Each cleanup group has its own catch so a failure in one still lets the later
                // steps and destroy run.
                try {
                    // Disable resuming on the webview
                    webView.onPause();

                    // Clear it all out
                    webView.removeAllViews();
                    webView.destroyDrawingCache();
                } catch (Exception ex) {
                    Log2.tag("XFA:WebView").error("destroyView: %s, clear resources error: %s", describe(), ex.getMessage());
                }

                // Below Android P the view is also navigated to a blank page before its clients
                // are detached.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    webView.loadUrl("about:blank");
                }

                try {
                    webView.setWebChromeClient(null);
                    // A plain WebViewClient replaces the PageClient set in initialiseWebView, so
                    // later page callbacks no longer go to the client bound to this player.
                    webView.setWebViewClient(new WebViewClient());
                    webView.clearHistory();
                } catch (Exception ex) {
                    Log2.tag("XFA:WebView").error("destroyView: %s, clear clients error: %s", describe(), ex.getMessage());
                }

                // The view is taken out of the scene before destroy is called on it.
                removeViewFromScene();

                webView.destroy();
            } catch (Exception ex) {
                Log2.tag("XFA:WebView").error("destroyView: %s, error: %s", describe(), ex.getMessage());
            } finally {
                // Cleared in finally so isDone reports false and later calls skip cleanup even
                // when destroy throws.
                webView = null;
            }
        }
    }

    /**
     * Read the template resource file into a string
     */
    public final String readTemplate() throws IOException {
        // Reads the bundled asset as UTF-8; readLine drops line terminators, so the lines are
        // joined with no separators between them.
        InputStream input = player.getAssets().open("xibo.html");

        InputStreamReader isr = new InputStreamReader(input, "UTF-8");
        BufferedReader bufferedReader = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();

        String line;
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line);
        }

        bufferedReader.close();
        isr.close();
        input.close();

        return sb.toString();
    }

    public final String buildUri(final boolean showImmediately) {
        // Example: page.html with marginLeft 0 and showImmediately true gives
        // page.html?width=0&visible=1; a uri that already has a query string gets &width= instead.
        String uri = options.getString("uri");

        // Should we pass width to the renderer?
        if (uri.contains("?")) {
            // Add to the current query string
            uri = uri + "&width=" + marginLeft;
        } else {
            // Add to the end of the uri
            uri = uri + "?width=" + marginLeft;
        }

        // Visible
        uri += "&visible=" + (showImmediately ? "1" : "0");

        return uri;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public final void initialiseWebView() {
        Log2.tag("XFA:WebView").verbose("initialiseWebView: %s", describe());
        // Only a media item already marked ready, for example by refreshCache or initialize, gets
        // a view.
        if (!isReady()) {
            Log2.tag("XFA:WebView").debug("initialiseWebView: %s, Media no longer initialised.", describe());
            return;
        }

        // Prevents building a second WebView within the same cycle.
        if (this.initialiseFinished) {
            Log2.tag("XFA:WebView").debug("initialiseWebView: %s, already finished.", describe());
            return;
        }

        // Build the web view objects
        webView = new WebView(player);

        // Web settings
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Plugin state comes from config, ignoring case: null, empty or DEMAND give ON_DEMAND, ON
        // and OFF map directly, and any other value falls back to ON_DEMAND.
        settings.setPluginState(
                (Strings.isNullOrEmpty(XmdsConfig.webViewPluginState) || XmdsConfig.webViewPluginState.equalsIgnoreCase("DEMAND"))
                        ? WebSettings.PluginState.ON_DEMAND
                        : XmdsConfig.webViewPluginState.equalsIgnoreCase("ON")
                        ? WebSettings.PluginState.ON
                        : XmdsConfig.webViewPluginState.equalsIgnoreCase("OFF")
                        ? WebSettings.PluginState.OFF
                        : WebSettings.PluginState.ON_DEMAND
        );
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (cacheEnabled) {
            // Cache elements if available
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            // Do not load from cache.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSavePassword(false);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setNeedInitialFocus(false);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setLoadsImagesAutomatically(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptThirdPartyCookies(webView);

        // Allow unrestricted media playback
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Don't show scroll bars
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Set this WebView to be transparent
        if (this.mWebViewTransparent) {
            // Transparent
            webView.setBackgroundColor(Color.TRANSPARENT);

            // If the setting is MANUAL; control it manually
            if (XmdsConfig.hardwareAccelerateWebViewMode == 1) {
                // Leave as is
            } else {
                // This is required to give correct alpha blending
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } else if (XmdsConfig.hardwareAccelerateWebViewMode == 0) {
            // An opaque view gets a software layer only when the acceleration mode is 0; other
            // modes keep the default layer type.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new ConsoleChromeClient(TimedPlayer.this, 1));
        webView.setWebViewClient(new PageClient(TimedPlayer.this, 1));

        // Position off screen
        positionOffScreen();
        // The view is added while positioned off screen so it can load unseen; startWebView later
        // moves it into place.
        addViewToScene();

        // Load the URI as the start page
        if (this.preNavigate || this.visible) {
            // navigated is set before loadUrl so startWebView will not load again; the URI's
            // visible flag is 1 when already shown or when forceVisibleOffScreen is set.
            navigated = true;
            webView.loadUrl(buildUri(
                    this.visible || this.forceVisibleOffScreen
            ));
        }

        // If we were visible then call startWebView
        if (this.visible) {
            // When start ran before initialisation finished, this is the path that shows the page.
            startWebView();
        }

        // We have finished initialising the view
        this.initialiseFinished = true;
    }

    public final String buildScriptTags() {
        File dataFolder = player.getFilesDir();
        // Each tag points at a file in the app's private files directory, so the scripts must
        // already be there; the five tags are concatenated in load order with jQuery first.
        String jquery = "<script type=\"text/javascript\" src=\"" + dataFolder + "/legacy_jquery.min.js\"></script>";
        String jqueryCycle = "<script type=\"text/javascript\" src=\"" + dataFolder + "/legacy_jquery-cycle.min.js\"></script>";
        String jqueryMarquee = "<script type=\"text/javascript\" src=\"" + dataFolder + "/legacy_jquery.marquee.js\"></script>";
        String jqueryFittext = "<script type=\"text/javascript\" src=\"" + dataFolder + "/legacy_jquery.fittext.js\"></script>";
        String xiboTextRender = "<script type=\"text/javascript\" src=\"" + dataFolder + "/legacy_xibo-text-render.js\"></script>";
        return jquery + jqueryCycle + jqueryMarquee + jqueryFittext + xiboTextRender;
    }

    public final void startWebView() {
        Log2.tag("XFA:WebView").verbose("startWebView: %s", describe());
        // When this call starts the navigation the page is not told it is visible, since the load
        // has only just begun; with a transition, the listener notifies it when the animation
        // ends.
        boolean notifyVisible = true;

        // Start loading the page if we haven't already
        if (!navigated) {
            // buildUri(true) loads the page already flagged as visible.
            String uri = buildUri(true);
            Log2.tag("XFA:WebView").verbose("startWebView: %s, loading %s", describe(), uri);
            navigated = true;
            webView.loadUrl(uri);
            notifyVisible = false;
        }

        boolean transitionStarted = false;

        // Transition in
        boolean hasTransIn = options.getBoolean("transIn");
        if (hasTransIn) {
            try {
                // The animation target rectangle is built from the player's size and margins.
                HitArea rectSpecs = new HitArea(widthPx, heightPx, marginLeft, marginTop);

                AnimatorSet anim = options.buildAnimatorSet(
                        widgetData.getBounds(), webView, rectSpecs, "transIn", "transInDuration", "transInDirection");
                anim.addListener(new AnimationListener(this));
                anim.start();
                transitionStarted = true;
            } catch (Exception ex) {
                // Should we ever get a failure starting the transitions we 
                // need to at least notify the player that the web view is visible.
                transitionStarted = false;
            }
        }

        // Without a running transition the view is placed at once; with one,
        // AnimationListener.onAnimationEnd does the same placement.
        if (!transitionStarted) {
            webView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    marginLeft,
                    marginTop,
                    heightPx,
                    widthPx
            ));

            if (notifyVisible) {
                this.notifyVisible();
            }
        }
    }

    public final void saveTempFile(String fileName, String content) {
        try {
            File file = FileManager.getFile(player, fileName);
            // content.getBytes() uses the platform default charset; a failure is logged, not
            // thrown, so callers cannot tell whether the write happened.
            Files.write(content.getBytes(), file);
        } catch (Exception ex) {
            ErrorReporter2.dispatchLog(new LogWriter(
                    player.getApplicationContext(),
                    "XFA:WebView",
                    "Unable to save the temporary file to disk for " + mediaId
            ), true);
        }
    }

    public final void notifyVisible() {
        if (webView != null) {
            // The script calls xiboIC.setVisible only when the page defines xiboIC, so pages
            // without it are unaffected; WebCallback ignores the result.
            webView.evaluateJavascript("if (typeof xiboIC !== 'undefined') {xiboIC.setVisible();}", new WebCallback());
        }
    }

    @Override
    public boolean isPlayable() {
        String keyToRemove = null;

        // Scans the shared fault registry for an entry with this widget id; the first match ends
        // the scan.
        int mediaId = getMediaIntId();

        boolean found = false;
        for (Map.Entry<String, Fault> faultEntry : ((Map<String, Fault>) FaultManager.getInstance().faults).entrySet()) {
            if (faultEntry.getValue().getWidgetId() != mediaId)
                continue;

            // An expired fault is removed from the registry, yet found is still set, so this call
            // returns false and only a later call can find the widget playable.
            if (faultEntry.getValue().isExpired()) {
                keyToRemove = faultEntry.getKey();
                found = true;
                break;
            }

            // Already registered, meaning it can't be played
            found = true;
            break;
        }

        if (keyToRemove != null) {
            // Removal happens after the loop so the map is not modified while its entry set is
            // being iterated.
            FaultManager.getInstance().faults.remove(keyToRemove);
        }

        // Can only play it if it wasn't found.
        return !found;
    }

    @Override
    public void initialize() {
        // Marks the item ready and started directly, without the file checks that refreshCache
        // performs.
        this.ready = true;
        this.started = true;
    }

    @Override
    public void destroy() {
        Log2.tag("XFA:WebView").verbose("preDestroy: %s", describe());

        // The view is torn down before the base class is destroyed.
        this.destroyView();

        super.destroy();
    }

    @Override
    public void prepare() {
        Log2.tag("XFA:WebView").verbose("preLoad: %s", describe());
        // While a stop is still in progress the request is only recorded in preloadRequested and
        // no other state changes.
        if (this.stopped) {
            Log2.tag("XFA:WebView").verbose("preLoad: %s, still stopping", describe());
            this.preloadRequested = true;
            return;
        }

        this.visible = false;
        this.initialiseFinished = false;
        // initialiseStarted is set here so that start does not call initialiseWebView itself once
        // this preparation is queued.
        this.initialiseStarted = true;
        this.navigated = false;
        this.preNavigate = options.getInt(0, "isPreNavigate") == 1;
        this.forceVisibleOffScreen = options.getInt(0, "isForceVisibleOffScreen") == 1;
        this.pageLoadErrorTrigger = options.getStringOr("pageLoadErrorTrigger", null);

        Log2.tag("XFA:WebView").verbose("preLoad: %s, preNavigate: %s", describe(), preNavigate);

        // PreLoad call then isn't blocking.
        player.runOnUiThread(new ExpiryTask(this, 19));

        // preloadComplete is set as soon as the task is queued, not when it has run.
        preloadComplete = true;
    }

    /**
     * Finishes an entrance transition: when the animation ends it tells the page it is visible and
     * sets the view's final layout.
     */
    private class AnimationListener extends AnimatorListenerAdapter {
        private TimedPlayer tp;
        AnimationListener(TimedPlayer tp) {
            this.tp = tp;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The view may have been destroyed during the animation, in which case nothing is
            // done.
            if (tp.webView == null)
                return;

            // Notify of visible
            tp.notifyVisible();

            // At the end of the transition and set to visible
            tp.webView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    tp.marginLeft,
                    tp.marginTop,
                    tp.heightPx,
                    tp.widthPx
            ));
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Discards the result of evaluateJavascript, since the script's return value is not used.
     */
    public static class WebCallback implements android.webkit.ValueCallback<String> {
        @Override
        public void onReceiveValue(String s) {
        }
    }
}
