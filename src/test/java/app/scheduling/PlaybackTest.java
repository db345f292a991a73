package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import com.signage.lab.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.CmsPlayer;

/**
 * The schedule and layout the CMS stand-in serves, fetched by the player's XMDS service, parsed by
 * ScheduleManager (a layout in date over the default), built into main_layout and each region cycling its media for their durations.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private CmsPlayer host;

	@Test
	public void scheduledLayoutPlaysItsRegionsMedia() throws Exception {
		host = new CmsPlayer("playback", "schedule.xml", "1.xlf", "2.xlf", "red.png", "tone.mp3", "resource-1_1_12.html");
		List<String> played = new ArrayList<>();
		List<Integer> layouts = new ArrayList<>();
		// Records each layout once, and each region:media pair of layout 1 once.
		host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			if (layout != null && layout.layoutId != 0 && !layouts.contains(layout.layoutId)) layouts.add(layout.layoutId);
			if (layout != null && layout.layoutId == 1) {
				for (Object o : layout.regions) {
					RegionPlayer region = (RegionPlayer) o;
					// "-" marks a region with no media yet.
					String now = region.regionId + ":" + (region.getCurrentMedia() == null ? "-" : region.getCurrentMedia().mediaId);
					if (!played.contains(now)) played.add(now);
				}
			}
			return played.size() >= 5;
		});
		// layout 1, in date; never the default 2 (its own schedule has expired)
		assertEquals(List.of(1), layouts);
		// image 11 (4 s) then the text widget 12 in region 1; image 21 (2 s) then audio 22 in region 2
		assertTrue(played.toString(), played.containsAll(List.of("1:11", "1:12", "2:21", "2:22")));
		assertTrue(played.indexOf("1:11") < played.indexOf("1:12") && played.indexOf("2:21") < played.indexOf("2:22"));
		// Layout 1 has three regions, though only two are checked for media; main_layout holds at
		// least their three views.
		assertEquals(3, host.player.displayManager.layoutManager.currentLayout.regions.size());
		assertTrue(((ViewGroup) host.player.findViewById(R.id.main_layout)).getChildCount() >= 3);
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
