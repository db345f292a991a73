package player.video;

import static uk.org.galrivio.log.Log2.tag;

import android.content.Context;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvView;
import android.net.Uri;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

import app.device.DeviceUtils;
import holder.TypedHolder;
import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.FaultManager;

public final class TvInputPlayer extends BasePlayer {
   public TvView tvView;
   public String channelId;

   public TvInputPlayer() {
      super();
   }

   @Override
   public final View getView() {
      return this.tvView;
   }

   @Override
   public final boolean isDone() {
      return this.tvView != null;
   }

   @Override
   public final boolean isPlayable() {
      return this.isReady() ? DeviceUtils.wasChecked : false;
   }

   @Override
   public final void initialize() {

      // With showFullScreen set to "1" the region's own position is replaced by the whole layout's
      // bounds.
      if(this.options.getOrDefault("showFullScreen", "0").equals("1")) {
         final var bounds = this.widgetData.layout.size;
         marginLeft = bounds.left;
         marginTop = bounds.top;
         widthPx = bounds.width;
         heightPx = bounds.height;
      }

      final var sr = this.options.getOrDefault("sourceId", "HDMI");
      final Context appContext = this.player.getApplicationContext();

      // shared cache of the device's passthrough inputs, keyed by input type
      final TypedHolder tvInfo;
      synchronized(TypedHolder.class) {
         if(TypedHolder.instance == null) {
            final var created = new TypedHolder('\0', 0);
            created.map = new HashMap<>();
            created.context = appContext;
            TypedHolder.instance = created;
         }
         tvInfo = TypedHolder.instance;
      }

      final var inputs = (HashMap<Integer, String>) tvInfo.map;
      // The input map is filled only while empty, so the first player to initialize scans the
      // device and later players reuse the shared result.
      if(inputs.size() == 0) {
         inputs.clear();
         final var tvContext = (Context) tvInfo.context;
         for(final TvInputInfo info : ((TvInputManager) tvContext.getSystemService("tv_input")).getTvInputList()) {
            if(info.isPassthroughInput() && !info.isHidden(tvContext)) {
               tag("TvInfo").verbose("reloadInputs: found %s", info.getId());
               // Only the first input found for each type is kept, so a second HDMI input is never
               // chosen.
               if(!inputs.containsKey(info.getType()))
                  inputs.put(info.getType(), info.getId());
            }
         }
      }

      // Source names other than ops, rgb, dvi and dp, including "HDMI" itself, match
      // case-insensitively and fall back to the HDMI type.
      this.channelId = inputs.getOrDefault(
            switch(sr.toLowerCase()) {
               case "ops" -> TvInputInfo.TYPE_OTHER;
               case "rgb" -> TvInputInfo.TYPE_COMPONENT;
               case "dvi" -> TvInputInfo.TYPE_DVI;
               case "dp" -> TvInputInfo.TYPE_DISPLAY_PORT;
               default -> TvInputInfo.TYPE_HDMI;
            }, null);

      // A missing source raises a fault keyed per source name, so repeats for the same source
      // share one key.
      if(this.channelId == null) {
         final var layoutId = this.widgetData.layoutId;
         final var key = "tvsource_" + sr;
         final var err = sr.concat(" not available on this device");
         final var fault = new Fault(2001, err, new LocalDateTime().plusSeconds(3600), 0, 0, layoutId);
         fault.setKey(key);
         FaultManager.store(fault);
      }

      tag("AndroidTVVideoIn").verbose("initialize: source set to %s", this.channelId);

      // Ready only when an input was found; isAvailable also requires device TV support.
      this.setReady(this.channelId != null);
   }

   @Override
   public final void start(final int position) throws Exception {
      this.tvView = new TvView(this.player);
      // The view is created and tuned on every start, so stop only hides and detaches it.
      this.tvView.tune(this.channelId, Uri.parse("content://android.media.tv/channel/1"));
      this.tvView.setLayoutParams(new AbsoluteLayout.LayoutParams(this.widthPx, this.heightPx, this.marginLeft, this.marginTop));

      this.addViewToScene();
      super.start(0);
   }

   @Override
   public final void stop() {
      // The view may be null if stop runs before start.
      if(this.tvView != null) this.tvView.setVisibility(View.GONE);
      removeViewFromScene();
      super.stop();
   }
}
