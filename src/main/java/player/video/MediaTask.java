/*
 * A Runnable that performs one of four actions on its owner player, picked by the action code
 * given at construction. Code 0 starts the media from the beginning, code 1 hops to the UI thread
 * to run code 2, code 2 runs prepare, and any other code stops the media.
 */
package player.video;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.quavalor.CommonUtils;
import app.stat.LogWriter;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;

public final class MediaTask implements Runnable {
    public final int action; public final BasePlayer owner;

    public MediaTask(BasePlayer basePlayer, int action) {
        this.action = action; this.owner = basePlayer;
    }

    @Override public final void run() {
        switch (action) {
            case 0:
                // A start failure other than an NPE is reported, then the expiry is posted 500 ms
                // later, so the region moves on instead of stalling on this widget. An NPE is only
                // logged.
                final BasePlayer media = owner;
                media.getClass();
                Log2.tag("XFA:Media").verbose("startWithDelay: %s, current tick: %s", media.describe(), SystemClock.uptimeMillis());
                try {
                    media.start(0);
                } catch (NullPointerException e) {
                    Log.e("XFA:Media", "startWithDelay: NPE");
                } catch (Exception e) {
                    if (media.player != null) {
                        final Activity activity = media.player;
                        final LogWriter logWriter = new LogWriter(activity.getApplicationContext(), 2, "XFA:Media", CommonUtils.appendExceptionMessage(e, new StringBuilder("startWithDelay: Exception starting media: ")));
                        ErrorReporter2.dispatchLog(logWriter, true);
                    } else {
                        Log.e("XFA:Media", "startWithDelay: Player unavailable: " + e.getMessage());
                    }
                    Runnable expiry = media.expiryRunnable;
                    if (expiry != null) {
                        Handler handler = media.handler;
                        if (handler != null) {
                            handler.postDelayed(expiry, 500L);
                        }
                    }
                }
                return;
            // Used by BasePlayer.preloadTask. With no player, prepare is never reached.
            case 1:
                final BasePlayer target = owner;
                final Activity activity = target.player;
                if (activity != null) {
                    activity.runOnUiThread(new MediaTask(target, 2));
                }
                return;
            case 2:
                owner.prepare();
                return;
            default:
                owner.stop();
                return;
        }
    }
}
