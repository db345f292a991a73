/*
 * Handles the end of playback for both audio and video MediaPlayers, chosen by kind. Kind 0 casts
 * the owner to AudioPlayer and any other value casts it to VideoMediaBase. When audio ends, the
 * owner's expiryRunnable is always posted on the UI thread.
 */
package player.video;

import static uk.org.galrivio.log.Log2.tag;

import android.media.MediaPlayer;

import app.stat.LogWriter;
import app.quavalor.CommonUtils;
import uk.org.galrivio.xmds.ErrorReporter2;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
   public final int kind;
   public final BasePlayer owner;

   public CompletionListener(final BasePlayer owner, final int kind) {
      super();
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void onCompletion(final MediaPlayer mp) {
      // The cast must match the kind given to the constructor; a mismatch throws
      // ClassCastException outside the try blocks.
      switch(kind) {
         case 0:
            final var us = (AudioPlayer) owner;

            tag("XFA:Audio").verbose("onCompletionListener: %s, end detected.", us.getMediaId());
            try {
               us.player.runOnUiThread(us.expiryRunnable);
            } catch(final Exception e) {
               tag("XFA:Audio").debug("onCompletionListener: %s, Exception in onCompletion: %s", us.getMediaId(), e.getMessage());
            }
            break;
         default:
            final var video = (VideoMediaBase) owner;
            try {
               // A looping video with a fixed duration restarts from position 0, muted if asked. A
               // video with duration 0 expires on completion. A fixed duration without looping
               // does nothing here.
               if(((BasePlayer) video).duration > 0 && video.options.getOrDefault("loop", "0").equals("1")) {
                  if(!mp.isPlaying()) {
                     if(video.options.getOrDefault("mute", "0").equals("1"))
                        mp.setVolume(0.0f, 0.0f);

                     mp.start();
                  }
                  mp.seekTo(0);
               } else if(((BasePlayer) video).duration == 0)
                  video.player.runOnUiThread(video.expiryRunnable);
            } catch(final Exception e) {
               // Failures are reported rather than thrown, because this runs inside a MediaPlayer
               // callback.
               ErrorReporter2.report(new LogWriter(video.player.getApplicationContext(), 2, "XFA:VideoMedia",
                     CommonUtils.appendExceptionMessage(e, new StringBuilder("Exception in onCompletion: "))), true);
            }
            break;
      }
   }
}
