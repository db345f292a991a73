package player.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.scheduling.RegionPlayer;
import app.scheduling.WidgetHitTester;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import testing.CmsPlayer;

/**
 * A video input widget on the vendor's screen (manufacturer TPV): the player asks the screen's
 * system, by its broadcast, to show the input (HDMI2 is source 6) over the region, plays it for its
 * duration, closes it and moves on to the region's next widget.
 */
@RunWith(RobolectricTestRunner.class)
public class HdmiInputTest {
	private CmsPlayer host;

	@Test
	public void videoInputOpensForItsDurationThenTheNextWidgetPlays() throws Exception {
		// Set before CmsPlayer builds the player, so the manufacturer is already in place when the
		// widget starts.
		ShadowBuild.setManufacturer("TPV");
		host = new CmsPlayer("hdmi", "1.xlf", "red.png");
		List<String> played = new ArrayList<>();
		List<Intent> sent = new ArrayList<>();
		assertTrue(host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			if (layout == null || layout.layoutId != 1) return false;
			BasePlayer media = ((RegionPlayer) layout.regions.get(0)).getCurrentMedia();
			// Each widget type is recorded once, in the order first seen, so the list gives the
			// play order.
			if (media != null && !played.contains(media.widgetType)) played.add(media.widgetType);
			// Rebuilt on every poll from the whole broadcast history, so it holds every matching
			// broadcast so far, in send order.
			sent.clear();
			for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if ("php.intent.action.EXTERNAL_SOURCE_VIEW".equals(intent.getAction())) sent.add(intent);
			}
			// Two broadcasts are expected: the open, then the close.
			return played.contains("image") && sent.size() >= 2;
		}));
		assertEquals(List.of("videoin", "image"), played);
		assertTrue(sent.get(0).getBooleanExtra("isOpen", false));
		assertEquals(6, sent.get(0).getIntExtra("source", 0));
		// A default of true means a missing extra fails here, just as a default of false does for
		// the open.
		assertFalse(sent.get(1).getBooleanExtra("isOpen", true));
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
