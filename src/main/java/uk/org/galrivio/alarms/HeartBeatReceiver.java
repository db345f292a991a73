package uk.org.galrivio.alarms;

import tasks.HeartBeatTask;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import events.HeartBeatEvent;

import uk.org.galrivio.player.Xibo;

/**
 * Manages the heartbeat check and rearms the alarm.
 */
public class HeartBeatReceiver extends BroadcastReceiver {
    /**
     * In milliseconds; the default is 5 minutes, or 300,000 ms. Every scheduleAlarm call
     * overwrites it.
     */
    public static int interval = 5 * 60 * 1000;

    /**
     * Request code 0 and the same intent mean each call replaces the single pending heartbeat
     * alarm.
     */
    public static void scheduleAlarm(Context context, int interval) {
        HeartBeatReceiver.interval = interval;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, HeartBeatReceiver.class), PendingIntent.FLAG_IMMUTABLE |  PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, pendingIntent);
    }

    /**
     * In the quiet branch the alarm is not rearmed here. goAsync keeps the broadcast alive until
     * HeartBeatTask finishes the PendingResult it is given.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only perform the heartbeat if we have been quiet for a while.
        if (!Xibo.isRecentlyActive()) {
            // Async task needed
            final PendingResult result = this.goAsync();

            // Trigger the heart beat in a background thread
            new Thread(new HeartBeatTask(context.getApplicationContext(), context.getPackageName(), result), "XFA-HeartBeat").start();
        } else {
            // Trigger the event in the subscribed activity
            EventBus.getDefault().post(new HeartBeatEvent());

            // Reschedule the event
            scheduleAlarm(context, 5 * 60 * 1000);
        }
    }
}
