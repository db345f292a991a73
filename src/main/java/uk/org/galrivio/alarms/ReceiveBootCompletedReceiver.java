/*
 * On a boot broadcast, loads the stored settings and, if start-on-boot is enabled, sets a one-shot
 * alarm that broadcasts to StartPlayerReceiver after the configured delay.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import uk.org.galrivio.xmds.XmdsConfig;

public class ReceiveBootCompletedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Load settings to see if we should start on boot, and if so after what delay
        XmdsConfig.loadSettings(mPrefs, context, false);

        if (XmdsConfig.startOnBoot) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, StartPlayerReceiver.class), PendingIntent.FLAG_IMMUTABLE |  PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The delay is in seconds and is widened to long before scaling, so for example 30
            // gives an alarm 30,000 ms after now on the elapsed clock. ELAPSED_REALTIME_WAKEUP
            // below wakes the device when it is due.
            long delay = SystemClock.elapsedRealtime() + (XmdsConfig.startOnBootDelay * 1000L);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay, pendingIntent);
        }
    }
}
