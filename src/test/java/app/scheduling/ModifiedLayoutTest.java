/*
 * Serves layout 1 from a template whose bgcolor is filled in by String.format, first black. After
 * layout 1 plays, the served file is rewritten with green and one collect cycle is run directly.
 * The test passes once the current layout's backgroundColour reads the new value, meaning the
 * playing layout was rebuilt from the changed file.
 */
package app.scheduling;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.CmsPlayer;
import uk.org.galrivio.xmds.CollectCycleTest;

/** With expireModifiedLayouts, a playing layout changed on the CMS is downloaded anew and replaced at once. */
@RunWith(RobolectricTestRunner.class)
public class ModifiedLayoutTest {
	/**
	 * %s is the only format slot, the bgcolor; the layout has one region holding a single native
	 * image widget.
	 */
	private static final String LAYOUT = "<layout width=\"1920\" height=\"1080\" bgcolor=\"%s\"><region id=\"1\" width=\"960\" height=\"540\" top=\"0\" left=\"0\">"
		+ "<media id=\"11\" type=\"image\" render=\"native\" duration=\"600\"><options><uri>red.png</uri></options><raw/></media></region></layout>";
	private CmsPlayer host;

	@Test
	public void modifiedLayoutIsReplacedWhilePlaying() throws Exception {
		host = new CmsPlayer("cycle", 0, Map.of("setting.expireModifiedLayouts", "true",
			"schedule.xml", "<schedule><default file=\"1\"/></schedule>", "1.xlf", String.format(LAYOUT, "#000000")), "red.png");
		assertTrue(host.runUntil(() -> host.player.displayManager.layoutManager.currentLayout != null
			&& host.player.displayManager.layoutManager.currentLayout.layoutId == 1));
		Files.writeString(host.content.resolve("1.xlf"), String.format(LAYOUT, "#00ff00"));
		CollectCycleTest.runCycle();
		assertTrue(host.runUntil(() -> "#00ff00".equals(host.player.displayManager.layoutManager.currentLayout.backgroundColour)));
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
