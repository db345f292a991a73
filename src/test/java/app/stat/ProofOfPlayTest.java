package app.stat;

import static org.junit.Assert.assertTrue;

import app.scheduling.WidgetHitTester;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.CmsPlayer;
import uk.org.galrivio.xmds.CollectCycleTest;

/**
 * Proof of play: a layout and its widget that have played and ended are recorded, the layout with
 * its schedule, and sent to the CMS at the next collect.
 */
@RunWith(RobolectricTestRunner.class)
public class ProofOfPlayTest {
	private CmsPlayer host;

	@Test
	public void playedLayoutAndWidgetReachTheCms() throws Exception {
		// The schedule comes from the library's schedule.xml, with layouts 1 and 2 and the image
		// they use.
		host = new CmsPlayer("cycle", "schedule.xml", "1.xlf", "2.xlf", "red.png");
		// layout 1, then 2, then 1 again: the first play of layout 1 and its widget have ended
		List<Integer> shown = new ArrayList<>();
		assertTrue(host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			// Adds a layout only when it differs from the last one seen, skipping the splash (id
			// 0), so shown holds the changes 1, 2, 1.
			if (layout != null && layout.layoutId != 0 && (shown.isEmpty() || shown.get(shown.size() - 1) != layout.layoutId)) shown.add(layout.layoutId);
			// The third change proves the first play of layout 1 and its widget have ended.
			return shown.size() >= 3;
		}));
		// A collect submits the recorded stats now, not at the next scheduled run.
		CollectCycleTest.runCycle();
		String stats;
		try (Stream<Path> sent = Files.walk(host.out)) {
			stats = sent.filter(f -> f.toString().contains("-SubmitStats.")).map(f -> {
				try {
					return Files.readString(f);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).collect(Collectors.joining());
		}
		// [^>]* keeps both matches in one record, with type before layoutid before scheduleid.
		// Layout 1 must carry schedule 5, and its widget media 11.
		assertTrue(stats, stats.matches("(?s).*type=\"layout\"[^>]*layoutid=\"1\"[^>]*scheduleid=\"5\".*"));
		assertTrue(stats, stats.matches("(?s).*type=\"media\"[^>]*layoutid=\"1\"[^>]*mediaid=\"11\".*"));
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
