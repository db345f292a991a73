/*
 * Posts an AdspaceExchangeEvent on the default EventBus each time its alarm fires, then rearms a
 * one-shot alarm for a day later. The chain only keeps going once a first alarm has been set
 * elsewhere.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import events.AdspaceExchangeEvent;

import uk.org.galrivio.log.Log2;

/**
 * Triggers the Adspace Exchange event once a day.
 */
public class AdspaceExchangeReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log2.tag(AdspaceExchangeReceiver.class.getSimpleName()).info("onReceive");

        // trigger the adspace exchange
        EventBus.getDefault().post(new AdspaceExchangeEvent());

        // reschedule for another day
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent pendingIntent = new Intent(context, AdspaceExchangeReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, pendingIntent, PendingIntent.FLAG_IMMUTABLE |  PendingIntent.FLAG_UPDATE_CURRENT);
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. ELAPSED_REALTIME does not
        // wake the device, so the broadcast waits until the device is next awake.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (24 * 60 * 60 * 1000), alarmIntent);
    }
}
