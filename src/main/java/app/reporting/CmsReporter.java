/*
 * Picks an XMDS client by the CMS protocol version that LicenceState reports and uses it to submit
 * logs and stats. Every call builds a fresh client from XmdsConfig's URL and server key. Network
 * state comes from ConnectivityManager. A static networkDownSince stamp, shared by all instances
 * and threads, keeps the first moment a check found the network down so getNetworkDownPeriod can
 * report how long the outage has lasted.
 */
package app.reporting;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.joda.time.DateTime;
import org.joda.time.Period;

import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;
import xmds.Xmds5Client;
import xmds.XmdsBase;
import xmds.XmdsClientV6;
import xmds.XmdsClientV7;
import xmds.XmdsVersionedClient;

/**
 * Builds the XMDS client for the CMS's protocol version and keeps track of the local network.
 */
public final class CmsReporter {
    public static DateTime networkDownSince;

    public final Context context;

    public CmsReporter(Context context) {
        this.context = context;
    }

    public static CmsReporter getInstance(Context context) {
        // Each call returns a new instance that holds nothing but the context.
        return new CmsReporter(context);
    }

    public final void submitLog(String xml) throws Exception {
        getXmds(this.context).submitLog(xml);
    }

    public final void send(String xml) throws Exception {
        getXmds(this.context).submitStats(xml);
    }

    public static XmdsBase getXmds(Context context) {
        int version = LicenceState.getXmdsVersion(context, false);
        // Versions 7 and up get the V7 client, and 6, 5 and 4 their own clients; anything lower
        // falls through to the versioned client built with 1 instead of 0.
        if (version >= 7) {
            return new XmdsClientV7(XmdsConfig.xmdsUrl, 0, XmdsConfig.serverKey);
        } else if (version == 6) {
            return new XmdsClientV6(XmdsConfig.xmdsUrl, 0, XmdsConfig.serverKey);
        } else if (version == 5) {
            return new Xmds5Client(XmdsConfig.xmdsUrl, 0, XmdsConfig.serverKey);
        } else if (version == 4) {
            return new XmdsVersionedClient(XmdsConfig.xmdsUrl, 0, XmdsConfig.serverKey);
        }
        return new XmdsVersionedClient(XmdsConfig.xmdsUrl, 1, XmdsConfig.serverKey);
    }

    public static XmdsBase getXmdsBase(Context context) {
        return getXmds(context);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        // Updates networkDownSince as a side effect, then checks connectivity again for the
        // result.
        initialise(context);
        return isConnected(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * Records when the network went down, and clears it once the network is back.
     */
    public static synchronized void initialise(Context context) {
        if (isConnected(context)) {
            networkDownSince = null;
        } else if (networkDownSince == null) {
            // Set only when still null, so the first failed check is kept: down at time t and
            // checked again five minutes later still reads t, and the period shows five minutes.
            networkDownSince = new DateTime();
        }
    }

    /**
     * How long the network has been down, or null when it is up.
     */
    public static Period getNetworkDownPeriod() {
        // The static is read once into a local, so a concurrent initialise that clears it cannot
        // turn it null between the check and its use.
        DateTime since = networkDownSince;
        return since == null ? null : new Period(since, new DateTime());
    }

    public static Period getNetworkInfo() {
        return getNetworkDownPeriod();
    }

    /**
     * A sync message counts as old only while the network is up; otherwise the network is to blame.
     */
    public static boolean isSyncOld(Context context) {
        // Returns the plain connection state and also refreshes the network-down stamp.
        return isNetworkConnected(context);
    }

    public static boolean isWifiEnabled(Context context) {
        // A missing WifiManager is treated as Wi-Fi disabled.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            wifi.setWifiEnabled(enabled);
        }
    }
}
