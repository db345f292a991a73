package tasks;

import android.view.View;

import player.video.VideoMediaBase;
import uk.org.galrivio.log.Log2;

/**
 * A delayed video start for a view: code 17 starts the ExoPlayer path, any other code the
 * VideoView path.
 */
public final class ViewRunnable implements Runnable {
    public final VideoMediaBase media;
    public final int code;
    public final View view;

    public ViewRunnable(VideoMediaBase media, int code, View view) {
        this.media = media;
        this.code = code;
        this.view = view;
    }

    @Override
    public final void run() {
        try {
            // Only 17 picks ExoPlayer; any other code, including 0, picks VideoView.
            if (this.code == 17) {
                this.media.startExoVideo(this.view);
            } else {
                this.media.startVideoPlayer(this.view);
            }
        } catch (Exception e) {
            Log2.tag("XFA:VideoMedia").error("startVideoAfterDelay: %s, error: %s", this.media.describe(), e.getMessage());
        }
    }
}
