/*
 * Drives the periodic collection cycle. configureAlarm arms a one-shot wakeup alarm
 * collectInterval after now, and each firing posts a WeatherRequest on the default EventBus and
 * calls configureAlarm again. The chain continues until cancelAlarm removes the pending alarm.
 * Both static methods are synchronized on the class, so a cancel cannot interleave with a re-arm.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import events.WeatherRequest;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Posts a WeatherRequest on every collect interval and rearms the alarm.
 */
public class XmdsServiceReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    /**
     * Configures the XMDS Alarm based on the XMDS Interval
     */
    public static synchronized void configureAlarm(Context context) {
        Log2.tag(XmdsServiceReceiver.class.getSimpleName()).info("configureAlarm: change to %s", XmdsConfig.collectInterval);

        // Create the alarm
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, XmdsServiceReceiver.class), PendingIntent.FLAG_IMMUTABLE |  PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling first clears any pending alarm for the same PendingIntent before the new one
        // is set.
        alarmManager.cancel(pendingIntent);

        // canScheduleExactAlarms exists only from Android 12 (S), so the version check must come
        // first. Without exact-alarm permission, an inexact alarm that is allowed while idle is
        // used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + XmdsConfig.collectInterval, pendingIntent);
        else
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + XmdsConfig.collectInterval, pendingIntent);
    }

    public static synchronized void cancelAlarm(Context context) {
        // An equal intent and request code 0 give a PendingIntent matching the one configureAlarm
        // set, which cancel needs.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, XmdsServiceReceiver.class), PendingIntent.FLAG_IMMUTABLE |  PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log2.tag(XmdsServiceReceiver.class.getSimpleName()).info("onReceive");

        // post the request
        EventBus.getDefault().post(new WeatherRequest());

        // reschedule for another time.
        configureAlarm(context);
    }
}
