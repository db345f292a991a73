/*
 * Posts a MemoryCriticalEvent on the default EventBus every time this receiver gets a broadcast,
 * whatever the intent holds.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import events.MemoryCriticalEvent;

public class ScheduleChangeReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // notify the subscribers
        EventBus.getDefault().post(new MemoryCriticalEvent());
    }
}
