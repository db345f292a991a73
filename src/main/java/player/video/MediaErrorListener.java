/*
 * Turns MediaPlayer errors for an AudioPlayer into readable log text, can record the uri as a
 * fault, and schedules the owner's expiry one second later. Every path returns true, which tells
 * MediaPlayer the error was handled, so its completion listener is not called as well.
 */
package player.video;

import static uk.org.galrivio.log.Log2.tag;

import android.media.MediaPlayer;

import app.stat.LogWriter;
import app.quavalor.CommonUtils;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.XmdsConfig;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
   public final AudioPlayer owner;

   public MediaErrorListener(final AudioPlayer owner) {
      super();
      this.owner = owner;
   }

   @Override
   public final boolean onError(final MediaPlayer mp, final int what, final int extra) {
      final var us = owner;
      try {
         var err_what = "Unknown Error";
         var err_extra = "Unknown Error";

         // Only MEDIA_ERROR_SERVER_DIED gets a name for what; every other code stays "Unknown
         // Error".
         if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            err_what = "Media Server Died";

         // extra carries the detail code. Unlisted values keep their number, so extra -5 gives
         // "Device Dependent Error Code -5".
         switch (extra) {
            case MediaPlayer.MEDIA_ERROR_MALFORMED -> err_extra = "Malformed Video";
            case MediaPlayer.MEDIA_ERROR_IO -> err_extra = "I/O Error";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> err_extra = "Unsupported Codec or Container";
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> err_extra = "Not valid for progressive playback";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT -> err_extra = "Timed out preparing";
            default -> err_extra = "Device Dependent Error Code " + extra;
         }

         tag("XFA:Audio").debug("mOnErrorListener: %s", us.getMediaId());
         tag("XFA:Audio").error("Cannot play audio. Uri=%s. What=%s. Extra=%s", us.uri.toString(), err_what, err_extra);

         // A dead media server is not blamed on the file. The uri is added to FaultManager only
         // for other errors, and only when blacklistVideo is on.
         if(what != MediaPlayer.MEDIA_ERROR_SERVER_DIED && XmdsConfig.blacklistVideo)
            FaultManager.add(us.uri.toString(), 2001, 300, "Unsupported Audio. Error: " + err_what + ", Detail: " + err_extra + '.');

         // The item expires 1000 ms later, the same delay AudioPlayer.start uses when create
         // returns null.
         us.handler.postDelayed(us.expiryRunnable, 1000L);
         return true;
      } catch(final Exception e) {
         ErrorReporter2.report(new LogWriter(us.player.getApplicationContext(), 2, "XFA:Audio",
               CommonUtils.appendExceptionMessage(e, new StringBuilder("Exception in onError: "))), true);
         return true;
      }
   }
}
