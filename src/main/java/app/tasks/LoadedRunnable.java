/*
 * Builds one JavaScript call, loadedResponse({...}), from the XMDS server address, key and display
 * name, the controller's message and the locked flag, and loads it into the configuration
 * activity's WebView so the page's own script receives them as one object. host.storage must hold
 * a ConfigActivity, or the cast fails.
 */
package app.tasks;

import com.google.common.base.Strings;

import org.json.JSONObject;

import app.device.ResourceCache;
import app.scheduling.CriteriaManager;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Fills the loaded configuration page with the current settings, the device message and whether
 * the WebView is too old for the page's code activation.
 */
public final class LoadedRunnable implements Runnable {
    public final CriteriaManager host;
    public final int kind;
    public final ResourceCache controller;
    public final boolean locked;

    public LoadedRunnable(CriteriaManager host, int kind, ResourceCache controller, boolean locked) {
        this.host = host;
        this.kind = kind;
        this.controller = controller;
        this.locked = locked;
    }

    @Override
    public final void run() {
        ConfigActivity activity = (ConfigActivity) this.host.storage;
        // JSONObject.quote wraps each string in double quotes and escapes it, so a value
        // containing a quote or backslash cannot break the script; a null message becomes an empty
        // string first, and locked is written as a bare true or false.
        activity.webView.loadUrl("javascript:loadedResponse({serverAddress: " + JSONObject.quote(XmdsConfig.serverAddress)
                + ", serverKey: " + JSONObject.quote(XmdsConfig.serverKey)
                + ", displayName: " + JSONObject.quote(XmdsConfig.getDisplayName())
                + ", message: " + JSONObject.quote(Strings.nullToEmpty(this.controller.getMessage()))
                + ", locked: " + this.locked + "})");
    }
}
