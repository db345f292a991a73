/*
 * Runs a check for a VideoMediaBase, with the action chosen by ordinal. It either forces expiry
 * when playback is overdue or builds the video view. Expiry is posted to the UI thread through the
 * owner's player.
 */
package player.video;

import uk.org.galrivio.log.Log2;

public final class TimerCheck implements Runnable {
    public final int ordinal;
    public final VideoMediaBase owner;

    public TimerCheck(VideoMediaBase owner, int ordinal) {
        this.ordinal = ordinal;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (ordinal) {
            case 0:
                // Not started yet and not buffering either: force the media to expire
                if (!owner.videoStarted && !owner.buffering && owner.player != null) {
                    Log2.tag("XFA:VideoMedia").error("StartedCheck. We should have started by now, force expiring.");
                    owner.player.runOnUiThread(owner.expiryRunnable);
                }
                break;

            case 1:
                // Ordinal 1 ignores videoStarted: it forces expiry whenever the video is not
                // buffering, so buffering is the only thing that postpones it.
                if (!owner.buffering && owner.player != null) {
                    Log2.tag("XFA:VideoMedia").error("PlayingCheck. We should have expired by now, force expiring.");
                    owner.player.runOnUiThread(owner.expiryRunnable);
                }
                break;

            default:
                // Any other ordinal creates the view directly on the calling thread, not through
                // runOnUiThread.
                owner.createVideoView();
                break;
        }
    }
}
