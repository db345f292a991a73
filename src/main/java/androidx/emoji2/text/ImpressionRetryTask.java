package androidx.emoji2.text;

import android.content.Context;

import uk.org.galrivio.adspace.ImpressionSender;
import uk.org.galrivio.xmds.ErrorReporter2;

/**
 * The app's task (id 1) that resends the ad impressions queued while they could not be sent; it
 * runs after each CMS collect and on a heartbeat that finds the CMS reachable.
 */
public final class ImpressionRetryTask {
	public final Context context;

	public ImpressionRetryTask(Context context, int id) {
		this.context = context;
	}

	public final void run() {
		// Queued on the shared XMDS executor, so the batch is sent off the caller's thread.
		ErrorReporter2.instance.xmdsExecutor.execute(() -> new ImpressionSender(this.context, null, null).dispatchBatch());
	}
}
