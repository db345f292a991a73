package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import com.signage.lab.R;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.CmsPlayer;

/**
 * A layout's regions stacked by their zindex, not by their order in the file, and each widget
 * leaving or entering by the transition its options name: 11 flies out north, 21 fades out, 12
 * flies in from the west (it ends in place, moved there by translation from off screen). The
 * player's region cap at the layout's two regions keeps both.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
	private CmsPlayer host;

	@Test
	public void regionsStackByZindexAndWidgetsUseTheirTransitions() throws Exception {
		// A cap of 2 equals the layout's region count, so no region is dropped.
		host = new CmsPlayer("layout", 0, Map.of("setting.maxRegionCount", "2"), "1.xlf", "red.png");
		ViewGroup main = host.player.findViewById(R.id.main_layout);
		Map<String, View> views = new HashMap<>();
		Map<String, Integer> stacked = new HashMap<>();
		assertTrue(host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			if (layout == null || layout.layoutId != 1) return false;
			// Keeps each widget's first view and its latest stacking index in main_layout; views
			// not yet attached are skipped.
			for (Object o : layout.regions) {
				RegionPlayer region = (RegionPlayer) o;
				View view = region.getCurrentMedia() == null ? null : region.getCurrentMedia().getView();
				if (view == null || main.indexOfChild(view) < 0) continue;
				views.putIfAbsent(region.getCurrentMedia().mediaId, view);
				stacked.put(region.getCurrentMedia().mediaId, main.indexOfChild(view));
			}
			// Done when both regions show their second widget, 11 has flown above the top edge and
			// 21 has faded out.
			return views.containsKey("12") && views.containsKey("22") && views.get("11").getY() < 0 && views.get("21").getAlpha() == 0f;
		}));
		// "under" (zindex 1) is below "top" (zindex 5), though the file lists "top" first
		assertTrue(stacked.toString(), stacked.get("21") < stacked.get("11") && stacked.get("22") < stacked.get("12"));
		// Flying out north ends 10 px beyond a full layout height above the top: a height of 1080
		// gives y = -1090.
		assertEquals(-10 - host.player.displayManager.layoutManager.currentLayout.size.height, views.get("11").getY(), 0.5f);
		// Flying out keeps full opacity; only the fade changes alpha.
		assertEquals(1f, views.get("11").getAlpha(), 0f);
		assertTrue(views.get("21").getY() > 0);
		// Flying in from the west moves 12 along x only; 22 enters with no translation.
		assertTrue(views.get("12").getTranslationX() != 0f && views.get("12").getTranslationY() == 0f);
		assertEquals(0f, views.get("22").getTranslationX(), 0f);
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
