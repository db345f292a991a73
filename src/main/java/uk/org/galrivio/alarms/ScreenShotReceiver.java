/*
 * Posts a ScreenShotRequestEvent on the default EventBus each time a repeating alarm fires;
 * scheduleAlarm sets that alarm.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import events.ScreenShotRequestEvent;

import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Manages asynchronous execution of the screenshot service
 */
public class ScreenShotReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    public static void scheduleAlarm(Context context) {
        // Request code 0 and an equal intent mean a later call replaces the existing alarm rather
        // than adding another. The first trigger is now, then every screenShotRequestInterval
        // minutes, so 5 gives 300,000 ms.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ScreenShotReceiver.class), PendingIntent.FLAG_IMMUTABLE |  PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 60 * 1000L * XmdsConfig.screenShotRequestInterval, pendingIntent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // trigger the screen shot event
        EventBus.getDefault().post(new ScreenShotRequestEvent());
    }
}
