package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.LicenceService;
import uk.org.galrivio.xmds.LicenceState;

/**
 * Manages asynchronous execution of the licence service.
 */
public class LicenceServiceReceiver extends BroadcastReceiver {
    /**
     * delay is in seconds. Multiplying by 1000L keeps the arithmetic in long, so 86,400 s becomes
     * 86,400,000 ms.
     */
    public static void scheduleAlarm(Context context, int delay) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LicenceServiceReceiver.class), PendingIntent.FLAG_IMMUTABLE |  PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (delay * 1000L), pendingIntent);
    }

    /**
     * Licence mode 1 rechecks hourly; any other mode rechecks daily.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // Recent Android versions throw when a service is started from the background.
            // Catching this lets the reschedule below still run.
            context.startService(new Intent(context, LicenceService.class));
        } catch (Exception e) {
            // We can't start a service because the app is in the background, that is OK.
            // Only log the exception message when it has nothing to do with the app being in the background
            String message = e.getMessage();
            // A null message falls through to the background log line.
            if (message != null && !message.contains("app is in background"))
                Log2.tag(LicenceServiceReceiver.class.getSimpleName()).error("Unable to start licence service, e: %s", e.getMessage());
            else
                Log2.tag(LicenceServiceReceiver.class.getSimpleName()).error("App was in the background when trying to start the licence service");
        }

        // Reschedule for the next invocation.
        scheduleAlarm(context, LicenceState.getLicenceMode(context) == 1
                ? 60 * 60 // 1 hour
                : 24 * 60 * 60); // 1 day
    }
}
