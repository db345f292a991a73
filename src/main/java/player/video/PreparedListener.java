/*
 * Reacts to a MediaPlayer becoming prepared, for either an AudioPlayer or a VideoMediaBase
 * depending on which constructor built the listener. For audio it records the start and end in
 * uptime milliseconds. For video it records the duration, mute setting and layout, then may start
 * playback.
 */
package player.video;

import android.media.MediaPlayer;
import android.os.SystemClock;

import app.geometry.ScreenRect;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsConfig;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {

   public final AudioPlayer owner;
   public VideoMediaBase video;

   public PreparedListener(final AudioPlayer owner) {
      super();
      this.owner = owner;
   }

   /**
    * kind is not stored. owner stays null and video is non-null, which routes onPrepared to
    * onVideoPrepared.
    */
   public PreparedListener(final VideoMediaBase video, final int kind) {
      this.owner = null;
      this.video = video;
   }

   @Override
   public final void onPrepared(final MediaPlayer mp) {
      if (this.video != null) {
         onVideoPrepared(mp);
         return;
      }
      final var us = owner;
      // uptimeMillis is not affected by wall-clock changes. For example, a start of 10000 with a
      // 3500 ms clip gives an end of 13500.
      final var start_time = SystemClock.uptimeMillis();
      final var end_time = start_time + mp.getDuration();
      us.startMillis = start_time;
      us.endMillis = end_time;
   }

   /**
    * The VideoView keeps the aspect itself, so the video takes the whole region.
    */
   public final void onVideoPrepared(final MediaPlayer mp) {
      final var video = this.video;
      video.duration = mp.getDuration();
      if (video.options.getOptionOr("mute", "0").equals("1"))
         mp.setVolume(0.0f, 0.0f);
      video.layout = new ScreenRect(video.marginTop, video.marginLeft, video.widthPx, video.heightPx);
      video.prepared = true;
      // Playback starts now unless multiple decoders are in use and the item has not yet been
      // started. If starting fails, the item expires after one second.
      if (!XmdsConfig.shouldUseMultipleDecoders() || video.started) {
         try {
            video.startVideoAfterDelay(video.getView());
         } catch (final Exception e) {
            Log2.tag("XFA:VideoMedia").debug("onPrepared: %s, e: %s", video.describe(), e.getMessage());
            video.handler.postDelayed(video.expiryRunnable, 1000L);
         }
      }
   }
}
