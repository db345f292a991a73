package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import org.joda.time.LocalDateTime;

import events.WeatherRequest;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.LicenceState;

import app.reporting.CmsReporter;

import de.greenrobot.event.EventBus;

/**
 * Monitors the network state and posts a WeatherRequest when connected and the collect interval has elapsed.
 */
public class NetworkReceiver extends BroadcastReceiver {
    /**
     * Only the connected path can post a request. A disconnect is only logged.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Initialize the CMS connectivity check
        CmsReporter.initialise(context);

        // Both flags stay false when the intent carries no extras. They are only logged and never
        // affect the decision.
        boolean noConnectivity = false;
        boolean failover = false;
        BaseBundle extras = intent.getExtras();
        if (extras != null) {
            noConnectivity = extras.getBoolean("EXTRA_NO_CONNECTIVITY", false);
            failover = extras.getBoolean("FAILOVER_CONNECTION ", false);
        }
        // Connectivity is decided by CmsReporter, not by the broadcast extras.
        boolean isConnected = CmsReporter.isConnected(context);

        // We are connected, post a request if the collect interval has elapsed since the last activity
        if (isConnected) {
            Log2.tag(NetworkReceiver.class.getSimpleName()).debug("Network change: connected. EXTRA_NO_CONNECTIVITY is %s, FAILOVER_CONNECTION is %s", noConnectivity, failover);

            // Check if the request is past due.
            LocalDateTime now = new LocalDateTime();
            // A null activityTime is replaced by a time one year in the past.
            if (now.minusSeconds(XmdsConfig.collectInterval).isBefore(LicenceState.activityTime == null ? new LocalDateTime().minusYears(1) : LicenceState.activityTime)) {
                EventBus.getDefault().post(new WeatherRequest());
            }
        } else {
            Log2.tag(NetworkReceiver.class.getSimpleName()).debug("Network change: disconnected. EXTRA_NO_CONNECTIVITY is %s, FAILOVER_CONNECTION is %s", noConnectivity, failover);
        }
    }
}
