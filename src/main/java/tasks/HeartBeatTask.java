package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.log.Log2;

/**
 * Runs when the player has been quiet past the heartbeat interval: brings the player back to the
 * front, rearms the heartbeat alarm and ends the receiver's async work.
 */
public final class HeartBeatTask implements Runnable {
    public final Context context;
    public final String packageName;
    public final BroadcastReceiver.PendingResult result;

    public HeartBeatTask(Context context, String packageName, BroadcastReceiver.PendingResult result) {
        this.context = context;
        this.packageName = packageName;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            Log2.tag("XFA:HeartBeat").info("run: player not active, starting %s", this.packageName);
            // This is null when the package has no launch activity, and then nothing is started.
            Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(this.packageName);
            if (intent != null) {
                // This flag is needed because context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
            }
        } catch (Exception e) {
            Log2.tag("XFA:HeartBeat").error("run: e = %s", e.getMessage());
        } finally {
            // Kept in finally so the alarm is rearmed even when the launch fails.
            HeartBeatReceiver.scheduleAlarm(this.context, HeartBeatReceiver.interval);
            // finish() must run exactly once to end the receiver's async hold.
            this.result.finish();
        }
    }
}
