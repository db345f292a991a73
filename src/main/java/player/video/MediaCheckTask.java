/*
 * Runnable posted to check a video item later: depending on checkType it forces expiry on the UI
 * thread when the video has not started, or when it is still running without buffering, or else it
 * creates the player view.
 */
package player.video;

import uk.org.galrivio.log.Log2;

/**
 * Delayed check on a video media. The check type selects the check:
 * 0 = started check, 1 = playing check, any other = scheduled run.
 */
public final class MediaCheckTask implements Runnable
{
	public final int checkType;
	public final VideoMediaBase media;

	public MediaCheckTask(VideoMediaBase media, final int checkType) {
		this.checkType = checkType;
		this.media = media;
	}

	@Override
	public final void run()
	{
		switch (checkType) {
			case 0:
				// Buffering counts as progress, so an item that is still buffering is never force
				// expired by either check.
				if (!media.videoStarted && !media.buffering && media.player != null) {
					Log2.tag("XFA:ExoVideoMedia").error("StartedCheck: %s. We should have started by now, force expiring.", media.describe());
					media.player.runOnUiThread(media.expiryRunnable);
				}
				return;
			case 1:
				if (!media.buffering && media.player != null) {
					Log2.tag("XFA:ExoVideoMedia").error("PlayingCheck: %s. We should have expired by now, force expiring.", media.describe());
					media.player.runOnUiThread(media.expiryRunnable);
				}
				return;
			default:
				media.createExoView();
				return;
		}
	}
}
