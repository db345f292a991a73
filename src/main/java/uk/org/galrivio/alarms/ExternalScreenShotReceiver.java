package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.greenrobot.event.EventBus;

import events.ScreenShotExternalEvent;

/**
 * Manages asynchronous notifications from the Android OS of a new screenshot having been taken.
 * Launched by the Android OS.
 * This allows us to collect screenshots that have been taken externally.
 */
public class ExternalScreenShotReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {

        // If the file is an image, pass it on.
        String mimetype = intent.getType();
        // Broadcasts with a null type or a non-image type are dropped. An image broadcast without
        // a stream URI is also dropped.
        if (mimetype != null && mimetype.startsWith("image/")) {
            // get the URI
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            // trigger the screen shot event
            if (fileUri != null)
                EventBus.getDefault().post(new ScreenShotExternalEvent(fileUri.getPath()));
        }
    }
}
