package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.stat.LogWriter;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.ErrorReporter2;

/**
 * Restarts the player after an application upgrade.
 */
public class OnUpgradeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Set a service changed flag
        XmdsConfig.serverChanged = true;

        // Write a log message
        ErrorReporter2.dispatchLog(new LogWriter(context.getApplicationContext(), 2, "OnUpgradeReceiver - onReceive", "Application Upgraded, restarting."), true);

        // Get the main activity
        Intent app = new Intent(context, Player.class);

        // Restart the activity
        app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is required to start an activity from a receiver context. SINGLE_TOP reuses
        // Player if it is already on top instead of stacking a second one.
        app.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(app);
    }
}
