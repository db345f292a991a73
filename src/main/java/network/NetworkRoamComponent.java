/*
 * getBackoffRemaining calls RegisterDisplay on the XMDS client, passing the version name and code,
 * the MAC address, the config hash, the XMR public key and a licence label, and then hands the XML
 * reply to applyActivation. A non-zero status stops at recording the message as the last error and
 * marking XMR inactive. Status 0 writes every child element into the default shared preferences,
 * commits them, reloads the settings from them, stores the two CRC attributes and marks XMR
 * active. Any failure other than RetryLaterException is stored in LicenceState.lastError and
 * logged, so no exception leaves getBackoffRemaining.
 */
package network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.device.DeviceUtils;
import app.reporting.CmsReporter;
import app.stat.LogWriter;
import ratelimit.RetryLaterException;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;
import xmds.XmdsBase;

/**
 * Registers the display with the CMS (RegisterDisplay) and applies the ActivationMessage.
 * The reply's root element carries status (0 = authorised), message, checkSchedule and checkRf
 * (the CRCs of the current schedule and required files documents); each child element is a
 * setting, named as its preference key, with type int, bool or string (ints are kept as text).
 */
public final class NetworkRoamComponent {
    public final Context context;

    public NetworkRoamComponent(Context context) {
        this.context = context;
    }

    /**
     * A 429 reply leaves XmdsBase.retryAfter set, which the caller checks next.
     */
    public final void getBackoffRemaining() {
        try {
            XmdsBase xmds = CmsReporter.getXmds(this.context);
            boolean licensed = LicenceState.isLicensed(this.context);
            // The label is "Not licenced" when the licence check fails; otherwise it is "Trial"
            // only when licenceLabel is exactly "trial", and any other label, including null,
            // gives "Licensed fully".
            String licenceResult = !licensed ? "Not licenced" : "trial".equals(LicenceState.licenceLabel) ? "Trial" : "Licensed fully";
            String reply = xmds.registerDisplay(
                    LicenceState.getVersionName(this.context),
                    LicenceState.getVersionCode(this.context),
                    DeviceUtils.getController(this.context).getMacAddress(),
                    XmdsConfig.getConfigHash(),
                    LicenceState.getXmrPublicKey(this.context),
                    licenceResult);
            applyActivation(reply);
        } catch (RetryLaterException e) {
            // retryAfter is set
        } catch (Exception e) {
            LicenceState.lastError = e.getMessage();
            ErrorReporter2.dispatchLog(new LogWriter(this.context, 2, "XFA:RegisterDisplay", e.getMessage()), true);
        }
    }

    public final void applyActivation(String reply) throws Exception {
        Element display = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(reply))).getDocumentElement();
        // The message is stored before the status is checked, so a rejected reply still updates
        // xmrStatus as well as lastError.
        LicenceState.xmrStatus = display.getAttribute("message");
        // Anything but the exact text "0" counts as unauthorised, and that includes a missing
        // status attribute.
        if (!"0".equals(display.getAttribute("status"))) {
            LicenceState.lastError = display.getAttribute("message");
            LicenceState.setXmrActive(false);
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        // getChildNodes also returns the text and whitespace nodes between elements, which the
        // type check below skips.
        NodeList settings = display.getChildNodes();
        for (int i = 0; i < settings.getLength(); i++) {
            Node setting = settings.item(i);
            if (setting.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String value = setting.getTextContent();
            // Only the type "bool" is parsed; "int", "string" and any other type are stored as
            // strings under the element's name, so a reader of an int setting must parse it
            // itself.
            if ("bool".equals(((Element) setting).getAttribute("type"))) {
                editor.putBoolean(setting.getNodeName(), Boolean.parseBoolean(value));
            } else {
                editor.putString(setting.getNodeName(), value);
            }
        }
        // The editor's changes reach the preferences only on commit, and commit writes them
        // synchronously, so loadSettings below sees the new values.
        editor.commit();
        XmdsConfig.loadSettings(preferences, this.context, true);

        // The CRCs are stored only after the settings have been applied, and only on the
        // authorised path.
        LicenceState.tokenText = display.getAttribute("checkSchedule");
        LicenceState.statusText = display.getAttribute("checkRf");
        LicenceState.setXmrActive(true);
    }
}
