/*
 * Runs one of several replies in the configuration page's connect and activation flow, chosen by
 * kind. Kinds 0 and 1 report a manual connect error through manualConnectResponse in host's
 * WebView. Kind 2 polls an activation service with host's userCode and deviceCode. When the reply
 * names a cmsAddress, it stores the address, key and display name in the default SharedPreferences
 * and reloads XmdsConfig. It then either asks host's host for a refresh or schedules a register
 * check. Any other kind skips the poll and goes straight to that register-or-refresh decision.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.signage.lab.R;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import network.NetworkRoamComponent;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogForest;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;

public final class ConnectRunnable implements Runnable {
    /**
     * Selects the branch in run(): 0, 1 or 2, with any other value, negatives included, taking the
     * register check.
     */
    public final int kind;
    public final ConfigInterface host;

    public ConnectRunnable(ConfigInterface host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ConfigInterface config = this.host;
                String msg = config.context.getString(R.string.wizard_error_incorrect_url);
                config.webView.loadUrl("javascript:manualConnectResponse({error:true, message: \"" + msg + "\"})");
                break;
            case 1:
                ConfigInterface failedConfig = this.host;
                // JSONObject.quote wraps the last licence error in quotes and escapes it for the
                // script; a null error becomes the text null, so the page always gets a string.
                failedConfig.webView.loadUrl("javascript:manualConnectResponse({error:true, message: "
                        + JSONObject.quote(String.valueOf(LicenceState.lastError)) + "})");
                break;
            case 2:
                ConfigInterface codeConfig = this.host;
                // With no user code there is nothing to poll, so the check is only rescheduled,
                // with 30 rather than the 10 used after a poll that did not succeed.
                if (Strings.isNullOrEmpty(codeConfig.userCode)) {
                    LogForest tag = Log2.tag("ConfigInterface");
                    tag.debug("startCodeCheck: user code empty", new Object[0]);
                    codeConfig.scheduleNextCheck(30L);
                    return;
                }
                Xibo.markActive();
                // Builds a client from the shared one with automatic retries off, so a connection
                // failure surfaces at once as an exception, is logged below and leads to the 10
                // reschedule.
                OkHttpClient httpClient = LicenceState.httpClient.newBuilder().retryOnConnectionFailure(false).build();
                // Set to 1 only after the new settings are stored and reloaded; it decides between
                // the register path and another poll.
                int flag = 0;
                LogForest log = Log2.tag("ConfigInterface");
                Object[] noArgs = new Object[0];
                log.verbose("startCodeCheck: making HTTP request to check code", noArgs);
                try {
                    Request accursed = new Request.Builder().url("https://auth.activation.example/getDetails?user_code=" + codeConfig.userCode + "&device_code=" + codeConfig.deviceCode).get().build();
                    Call call = httpClient.newCall(accursed);
                    Response response = call.execute();
                    String body = null;
                    try {
                        // A reply without a body, or whose JSON lacks cmsAddress, leaves flag at 0
                        // and the poll repeats.
                        if (response.body() != null) {
                            body = response.body().string();
                            // Invalid JSON makes the constructor throw JSONException, which
                            // reaches the outer catch and is logged.
                            JSONObject json = new JSONObject(body);
                            if (json.has("cmsAddress")) {
                                Context context = codeConfig.context.getApplicationContext();
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("serverAddress", json.getString("cmsAddress"));
                                // getString throws if cmsKey is missing; apply() has not run yet,
                                // so nothing is saved and the poll repeats.
                                editor.putString("serverKey", json.getString("cmsKey"));
                                editor.putString("displayName", XmdsConfig.displayName);
                                // apply() updates the in-memory preferences at once, so
                                // loadSettings below reads the new values before they reach disk.
                                editor.apply();
                                // Clearing both codes ends the pairing; a later kind-2 run finds
                                // userCode empty and only reschedules.
                                codeConfig.deviceCode = null;
                                codeConfig.userCode = null;
                                LogForest tag = Log2.tag("ConfigInterface");
                                Object[] empty2 = new Object[0];
                                tag.verbose("startCodeCheck: CMS details received, calling register.", empty2);
                                // Locks the LicenceState class object, the same monitor that any
                                // static synchronized method of that class uses.
                                synchronized (LicenceState.class) {
                                    LicenceState.retryCount = 0;
                                }
                                XmdsConfig.loadSettings(sharedPref, codeConfig.context, true);
                                NetworkRoamComponent fingerprint = new NetworkRoamComponent(codeConfig.context);
                                fingerprint.getBackoffRemaining();
                                flag = 1;
                            }
                        }
                    } catch (Throwable failure) {
                        // Closes the response before rethrowing and keeps any close failure as a
                        // suppressed exception, as try-with-resources would; exceptions then land
                        // in the outer catch, while Errors leave run().
                        if (response != null) {
                            try {
                                response.close();
                            } catch (Throwable closeFailure) {
                                failure.addSuppressed(closeFailure);
                            }
                        }
                        throw failure;
                    }
                    if (response != null) {
                        response.close();
                    }
                } catch (Exception ex) {
                    LogForest tag = Log2.tag("ConfigInterface");
                    Object[] infoObj = new Object[1];
                    infoObj[0] = ex.getMessage();
                    tag.error("startCodeCheck: exception = %s", infoObj);
                }
                if (flag != 0) {
                    if (LicenceState.isRegistered()) {
                        codeConfig.host.scheduleRefresh();
                        return;
                    } else {
                        // Integer division by 1000, e.g. a collectInterval of 65500 passes 65.
                        codeConfig.scheduleNextRegisterCheck(XmdsConfig.collectInterval / 1000);
                        return;
                    }
                }
                codeConfig.scheduleNextCheck(10L);
                return;
            default:
                ConfigInterface registerConfig = this.host;
                // getClass() throws NullPointerException when host is null, before the player is
                // marked active.
                registerConfig.getClass();
                Xibo.markActive();
                NetworkRoamComponent fingerprint2 = new NetworkRoamComponent(registerConfig.context);
                fingerprint2.getBackoffRemaining();
                if (LicenceState.isRegistered()) {
                    registerConfig.host.scheduleRefresh();
                    return;
                } else {
                    registerConfig.scheduleNextRegisterCheck(XmdsConfig.collectInterval / 1000);
                    return;
                }
        }
    }
}
