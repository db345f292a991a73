package player.video;

import android.media.MediaPlayer;
import android.os.SystemClock;

/**
 * Records uptime start and expected end from the prepared duration; for example a 30000 ms track
 * started at uptime 1000 ends at 31000.
 */
public final class PreparedListener implements MediaPlayer.OnPreparedListener {

   public final AudioPlayer owner;

   public PreparedListener(final AudioPlayer owner) {
      super();
      this.owner = owner;
   }

   @Override
   public final void onPrepared(final MediaPlayer mp) {
      final var us = owner;
      final var start_time = SystemClock.uptimeMillis();
      final var end_time = start_time + mp.getDuration();
      us.startTime = start_time;
      us.endTime = end_time;
   }
}
