package player.video;

import static uk.org.galrivio.log.LogForest.tag;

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
      // Kind 0 means the owner is an AudioPlayer; any other kind casts the owner to VideoPlayer.
      switch(kind) {
         case 0:
            final var us = (AudioPlayer) owner;

            tag("XFA:Audio").verbose("onCompletionListener: %s, end detected.", us.getMediaId());
            try {
               us.activity.runOnUiThread(us.finishRunnable);
            } catch(final Exception e) {
               tag("XFA:Audio").debug("onCompletionListener: %s, Exception in onCompletion: %s", us.getMediaId(), e.getMessage());
            }
            break;
         default:
            final var video = (VideoPlayer) owner;
            try {
               // A looping video with a set duration is restarted from the start; its timer, not
               // completion, ends it.
               if(video.duration > 0 && video.options.getOrDefault("loop", "0").equals("1")) {
                  if(!mp.isPlaying()) {
                     // Mute is applied again before restarting so the repeat stays silent.
                     if(video.options.getOrDefault("mute", "0").equals("1"))
                        mp.setVolume(0.0f, 0.0f);

                     mp.start();
                  }
                  mp.seekTo(0);
               } else if(video.duration == 0)
                  video.activity.runOnUiThread(video.finishRunnable);
            } catch(final Exception e) {
               ErrorReporter2.report(new LogWriter(video.activity.getApplicationContext(), 2, "XFA:VideoMedia",
                     CommonUtils.appendExceptionMessage(e, new StringBuilder("Exception in onCompletion: "))), true);
            }
            break;
      }
   }
}
