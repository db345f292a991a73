/*
 * Applies one of three device-side actions, chosen by kind, to target, whose runtime type must
 * match that branch's cast. Kind 0 sends the generated activation code, or an error, to
 * licenceGenerateCodeResponse in a config page's WebView. Kinds 1 and 2 set audio mute on two
 * different device controllers. The meaning of enabled depends on kind: it is a success flag for 0
 * and the wanted mute state for 1 and 2.
 */
package app.tasks;

import android.webkit.WebView;

import amino.AminoDevice;

import app.amazon.AmazonDeviceController;

import com.amazon.ads.ema.api.model.HdmiStatus;

import org.json.JSONObject;

import ema.ipc.DeviceManagementProxy;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogForest;


public final class DeviceRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean enabled;

    public DeviceRunnable(int kind, Object t, boolean e) {
        this.kind = kind;
        this.target = t;
        this.enabled = e;
    }

    @Override
    public final void run() {
        // Any kind other than 0, 1 and 2 does nothing.
        switch (this.kind) {
            case 0:
                ConfigInterface config = (ConfigInterface) this.target;
                WebView webView = config.webView;
                if (this.enabled) {
                    String userCode = config.userCode;
                    String jsString = "javascript:licenceGenerateCodeResponse({user_code:\"" + userCode + "\"})";
                    webView.loadUrl(jsString);
                } else {
                    webView.loadUrl("javascript:licenceGenerateCodeResponse({error:true})");
                }
                break;
            case 1:
                AmazonDeviceController ic10Controller = (AmazonDeviceController) this.target;
                ic10Controller.getClass();
                try {
                    DeviceManagementProxy iDevice = (DeviceManagementProxy) ic10Controller.getRdmService();
                    HdmiStatus hdmiStatus = iDevice.getHdmiStatus();
                    // A non-200 code or a disconnected HDMI link becomes an exception that the
                    // catch below logs, and mute is left alone. Otherwise toggleMute flips the
                    // current state, so it runs only when muted differs from enabled; e.g. muted
                    // true and enabled false gives one toggle, leaving the device unmuted.
                    if (hdmiStatus.code != 200 || !hdmiStatus.data.connected) {
                        throw new Exception("Amazon API returned error code: " + hdmiStatus.code);
                    } else if (hdmiStatus.data.audio.muted != this.enabled) {
                        ((DeviceManagementProxy) ic10Controller.getRdmService()).toggleMute();
                    }
                } catch (Exception ex) {
                    LogForest lTag = Log2.tag("Amazon");
                    lTag.error("reboot: e = %s", new Object[] { ex.getMessage() });
                }
                break;
            case 2:
                AminoDevice aminoController = (AminoDevice) this.target;
                aminoController.getClass();
                try {
                    JSONObject objectCurrent = new JSONObject();
                    objectCurrent.put("mute", this.enabled);
                    // Posts {"mute": enabled}; failures from building the JSON or from the post
                    // are only logged.
                    aminoController.post("/system/audio/mute", objectCurrent);
                } catch (Exception ex) {
                    LogForest kcTag = Log2.tag("Amino");
                    kcTag.error("setMute: %s", new Object[] { ex.getMessage() });
                }
                break;
        }
    }
}
