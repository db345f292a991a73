/*
 * Runnable whose kind selects one region action: 0 switches media, 1 exits the region, and 2
 * expires the current media if it is still playing. Any other kind makes sure the region has a
 * view stub in the scene root, then preloads the next media when the region has any.
 */
package app.scheduling;

import android.view.View;
import android.view.ViewStub;
import android.widget.AbsoluteLayout;

import androidx.emoji2.text.Scene;

import player.video.BasePlayer;

import uk.org.galrivio.log.Log2;

public final class RegionTask implements Runnable {

    public final int kind;
    public final RegionPlayer region;

    public RegionTask(RegionPlayer region, int kind) {
        this.kind = kind;
        this.region = region;
    }

    @Override
    public void run() {
        switch (kind) {

            case 0:
                region.switchMedia();
                break;

            case 1:
                region.regionExit();
                break;

            case 2:
                try {
                    Log2.tag("XFA:Region").verbose("regionNext: %s", region.describe());

                    BasePlayer media = region.getCurrentMedia();
                    // Stopped media is left alone; otherwise it is marked as expired by the timer
                    // and its expiryRunnable runs on the UI thread.
                    if (!media.isStopped()) {
                        media.expiredByTimer = true;
                        media.player.runOnUiThread(media.expiryRunnable);
                    }
                } catch (Exception e) {
                    Log2.tag("XFA:Region").error("regionNext: %s", region.describe());
                }
                break;

            default:
                // The stub is created only once per region, and only while a player is attached.
                if (region.stub == null && region.player != null) {
                    Scene holder = region.scene;
                    Log2.tag("Scene").verbose("createAndAddViewStub: %s, children: %s",
                            region.describe(), holder.root.getChildCount());

                    region.stub = new ViewStub(region.player.getApplicationContext());

                    // insert at the region's position unless there are fewer children than that
                    if (holder.root.getChildCount() < region.layer) {
                        String tag = region.layout.instanceId + "_stub";
                        View stub = region.stub;
                        stub.setTag(tag);
                        holder.root.addView(stub);
                    } else {
                        String tag = region.layout.instanceId + "_stub";
                        View stub = region.stub;
                        int index = region.layer;
                        stub.setTag(tag);
                        holder.root.addView(stub, index);
                    }
                }
                // Preloading runs whether or not a stub was created on this call.
                if (region.mediaCount > 0) {
                    region.preLoadNext(0, 0L, true);
                }
                break;
        }
    }
}
