/*
 * Plays an audio file through the platform MediaPlayer as an item with no view, either on its own
 * in a region or as a child of a parent widget. initialize resolves the uri option to a file and
 * marks the item ready only if that file exists and is valid. start creates the player, attaches
 * the error, prepared and completion listeners, and applies the loop and volume options. The end
 * of playback is signalled by posting the shared expiryRunnable to the handler. stop releases the
 * MediaPlayer before calling the base stop.
 */
package player.video;

import static uk.org.galrivio.log.Log2.tag;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.google.common.base.Strings;

import app.scheduling.FileManager;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.xmds.XmdsConfig;

public final class AudioPlayer extends BasePlayer {

   public MediaPlayer mediaPlayer;
   public BasePlayer parentWidget;
   public String description;
   public int parentUniqueId;
   public Uri uri;

   @Override
   public final View getView() {
      // Returns null because audio has nothing to show on screen.
      return null;
   }

   @Override
   public final boolean isDone() {
      return false;
   }

   @Override
   public final boolean isPlayable() {
      return isReady();
   }

   @Override
   public final void initialize() {
      final var file_name = options.get("uri");
      final var file = FileManager.getFile(player, file_name);

      // The item is ready only if the file manager validates the name and the path is an existing
      // regular file; isPlayable returns this flag.
      if(FileManager.getInstance(player).isFileValid(player, file_name) && file.exists() && file.isFile()) {
         this.uri = Uri.parse("file://" + file.getAbsolutePath());
         this.setReady(true);
      } else
         this.setReady(false);
   }

   @Override
   public final void start(final int position) throws Exception {
      tag("XFA:Audio").verbose("start: Audio %s start on position %s", getMediaId(), 0);

      // A looping child with no widget data takes its parent's duration, so it plays for as long
      // as the parent.
      if(this.widgetData == null && this.parentWidget != null && options.getInt(0, "loop") == 1) {
         this.duration = this.parentWidget.duration;
      }

      this.mediaPlayer = MediaPlayer.create(this.player.getApplicationContext(), this.uri);

      // MediaPlayer.create returns null when it cannot open or prepare the uri; the item then
      // expires after one second instead of throwing.
      if(this.mediaPlayer == null) {
         tag("XFA:Audio").error("start: %s. MediaPlayer.create returned null for %s", getMediaId(), this.uri);

         if(XmdsConfig.blacklistVideo)
            FaultManager.add(this.uri.toString(), 2001, 300, "Unsupported Audio. MediaPlayer.create returned null.");

         this.handler.postDelayed(this.expiryRunnable, 1000L);
         return;
      }

      this.mediaPlayer.setOnErrorListener(new MediaErrorListener(this));

      // With duration 0 the clip's own length decides: PreparedListener records the start and end
      // times, and CompletionListener kind 0 posts expiry when playback ends. A set duration is
      // passed to the base start instead.
      if(this.duration == 0) {
         this.mediaPlayer.setOnPreparedListener(new PreparedListener(this));
         this.mediaPlayer.setOnCompletionListener(new CompletionListener(this, 0));

         this.startStats();
         this.ensureHandler();
      } else
         super.start(0);

      this.started = true;

      // Looping is applied only with a fixed duration, because a looping MediaPlayer never reports
      // completion, and a duration-0 item depends on that report to end.
      if(this.duration > 0 && this.options.getOrDefault("loop", "0").equals("1"))
         this.mediaPlayer.setLooping(true);

      var volume = 1.0f;
      final var volumeStr = (String) options.options.get("volume");

      // Volume defaults to 1.0. A missing, empty or unparseable value such as "loud" keeps 1.0,
      // while "0.5" sets both channels to half.
      if(!Strings.isNullOrEmpty(volumeStr))
         try {
            volume = Float.parseFloat(volumeStr);
         } catch(final NumberFormatException err) {
            volume = 1.0f;
         }

      this.mediaPlayer.setVolume(volume, volume);

      tag("XFA:Audio").verbose("start: Audio %s started", getMediaId());
      this.mediaPlayer.start();
   }

   /**
    * Child audio moves its parent on to the next child; audio placed in a region expires as any
    * widget.
    */
   @Override
   public final void expire() {
      if(this.parentWidget == null) {
         super.expire();
         return;
      }
      // A failure to move the parent to its next child is only logged, so expire never throws.
      try {
         BasePlayer.startNextChild(this.parentWidget);
      } catch(final Exception e) {
         tag("XFA:Audio").error("expire: %s, e: %s", getMediaId(), e.getMessage());
      }
   }

   @Override
   public final void stop() {

      tag("XFA:Audio").verbose("stop: Audio %s stop", getMediaId());

      try {
         // reset and release run even when the player is not playing. Setting the field to null
         // stops a second stop call from touching a released player.
         if(this.mediaPlayer != null) {
            if(this.mediaPlayer.isPlaying())
               this.mediaPlayer.stop();

            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
         }
      } catch(final Exception e) {
         tag("XFA:Audio").verbose("stop: %s. Error stopping audio, e = %s", getMediaId(), e.getMessage());
      }
      super.stop();
   }

}
