package app.scheduling;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.CmsPlayer;

/**
 * One region cycling a widget of each web and native type the CMS stand-in serves: web page,
 * embedded, ticker, data set view, shell command, spacer and a module rendered as html. Robolectric's
 * web view shows nothing; each widget's own code still runs its duration and hands on to the next.
 * A shell command whose code the CMS never sent (18) is left out of the cycle.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTypesTest {
	private CmsPlayer host;

	@Test
	public void eachTypeRunsItsDurationInTurn() throws Exception {
		// The commands file and the html resources supply the widgets that need them; no code for
		// widget 18 is sent.
		host = new CmsPlayer("media", "1.xlf", "red.png", "commands.json", "resource-1_1_12.html", "resource-1_1_13.html", "resource-1_1_14.html", "resource-1_1_17.html");
		List<String> played = new ArrayList<>();
		host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			if (layout != null && layout.layoutId == 1) {
				RegionPlayer region = (RegionPlayer) layout.regions.get(0);
				if (region.getCurrentMedia() != null) {
					String now = region.getCurrentMedia().widgetType + ":" + region.getCurrentMedia().mediaId;
					// Records each change of widget once, as type:id.
					if (played.isEmpty() || !played.get(played.size() - 1).equals(now)) played.add(now);
				}
			}
			return played.size() >= 8;
		});
		// Eight entries: the seven types in order, then 11 again to show the cycle wraps and skips
		// 18.
		assertEquals(List.of("webpage:11", "embedded:12", "ticker:13", "datasetview:14", "shellcommand:15", "spacer:16", "clock:17", "webpage:11"), played);
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
