package app.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.device.DeviceUtils;
import app.device.ResourceCache;
import app.scheduling.CriteriaManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;
import network.NetworkRoamComponent;
import app.quavalor.CommonUtils;
import xmds.XmdsBase;

/**
 * Javascript interface used by the configuration page.
 */
public final class ConfigInterface {
    public final Context context;
    public final WebView webView;
    /**
     * A single thread runs connection checks, registration checks and code generation one at a
     * time, in the order they are submitted, and keeps them off the main thread.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public boolean configDone = false;
    /**
     * The criteria manager that is in charge of this configuration session.
     */
    public final CriteriaManager host;

    public String lastStatus;
    public String userCode;
    public String deviceCode;
    public String lastError;

    /**
     * Default Constructor.
     *
     * @param context  the parent context
     * @param webView  the webview where the webpage is
     * @param host the embedder
     */
    public ConfigInterface(Context context, WebView webView, CriteriaManager host) {
        this.context = context;
        this.webView = webView;
        this.host = host;
    }

    public final void stop() {
        scheduler.shutdownNow();
    }

    /**
     * Schedules a connection check.
     *
     * @param time time in seconds
     */
    public final void scheduleNextCheck(long time) {
        // Scheduling on a shut-down executor throws RejectedExecutionException, so late calls
        // return quietly instead.
        if (scheduler.isShutdown()) {
            return;
        }
        // ConnectRunnable gets type 2 here; registration checks pass 3 and manualConnect passes 0
        // or 1.
        int type = 2;
        scheduler.schedule(new ConnectRunnable(this, type), time, TimeUnit.SECONDS);
    }

    /**
     * Schedules the next registration check with the server.
     *
     * @param time delay in seconds
     */
    public final void scheduleNextRegisterCheck(long time) {
        Log2.tag("ConfigInterface").verbose("scheduleNextRegisterCheck: %s", time);
        if (scheduler.isShutdown()) {
            return;
        }

        // Notify the page on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        // The page is told about the delay straight away, and the check itself runs time seconds
        // later on the scheduler.
        handler.post(new RegisterLoopRunnable(this, time));

        int typeF = 3;
        scheduler.schedule(new ConnectRunnable(this, typeF), time, TimeUnit.SECONDS);
    }

    /**
     * The page's JavaScript calls this on a WebView bridge thread, not the main thread. The work
     * goes to the scheduler, and results come back through the main-thread handler.
     */
    @JavascriptInterface
    public void generateCode() {
        Log2.tag("ConfigInterface").verbose("generateCode");
        Handler handler = new Handler(Looper.getMainLooper());
        scheduler.execute(new GenerateCodeTask(this, 0, handler));
    }

    /**
     * Called by the page once it has loaded.
     */
    @JavascriptInterface
    public void loaded() {
        Log2.tag("ConfigInterface").verbose("loaded");
        // host.store must be a ConfigActivity, or this cast throws ClassCastException.
        ConfigActivity activity = (ConfigActivity) host.storage;
        ResourceCache controller = DeviceUtils.getController(activity.getApplicationContext());
        controller.getMessage();
        // Page updates go through runOnUiThread because JavaScript interface methods are not
        // called on the UI thread.
        activity.runOnUiThread(new LoadedRunnable(host, 0, controller, host.locked));
    }

    /**
     * Connects to server using the provided set of parameters.
     *
     * @param serverAddress the server address
     * @param serverKey     the CMS key (or code)
     * @param displayName   the display name
     */
    @JavascriptInterface
    public void manualConnect(String serverAddress, String serverKey, String displayName) {
        Log2.tag("ConfigInterface").verbose("manualConnect");
        Handler handler = new Handler(Looper.getMainLooper());
        // Set the logging level to audit
        boolean isDebug = XmdsConfig.isLogVerbose();
        XmdsConfig.logLevel = "audit";
        String host = CommonUtils.concatStrings(serverAddress, "/xmds.php?what");
        Context context = this.context;
        // Any non-zero value counts as enabled. On zero, ConnectRunnable type 0 is posted and no
        // preferences are written.
        Xibo.enabled = 0 != XmdsBase.fetchIntValue(context, host, false);
        if (!Xibo.isEnabled()) {
            handler.post(new ConnectRunnable(this, 0));
            return;
        }
        // Store the values in the preferences
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("serverAddress", serverAddress);
        editor.putString("serverKey", serverKey);
        editor.putString("displayName", displayName);
        // apply() writes to disk in the background, but the in-memory values change at once, so
        // loadSettings below reads the new ones.
        editor.apply();
        // Reload the settings
        XmdsConfig.loadSettings(p, context, true);
        NetworkRoamComponent updateChecker = new NetworkRoamComponent(this.context);
        updateChecker.getBackoffRemaining();
        // Restore the logging level
        XmdsConfig.logLevel = isDebug ? "audit" : "error";
        // When XMR is active, the host refresh takes the place of the type 1 connect notice.
        if (LicenceState.getXmrActive()) {
            this.host.scheduleRefresh();
            return;
        }
        handler.post(new ConnectRunnable(this, 1));
    }

    /**
     * Open the licence check activity.
     */
    @JavascriptInterface
    public void openActivation() {
        // The local named webView is the ConfigActivity, used as the Context to start the licence
        // activity.
        ConfigActivity webView = (ConfigActivity) this.host.storage;
        Intent intent = new Intent(webView, LicenceCheckActivity.class);
        webView.startActivity(intent);
    }
}
