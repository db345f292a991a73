package app.scheduling;

import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import start.PlayerStart;
import testing.CmsPlayer;
import uk.org.galrivio.player.Xibo;

/**
 * Criteria from the CMS decide the layout: the weather the collect fetches (GetWeather) makes the
 * layout with a weather criterion play; a criteriaUpdate pushed over XMR makes the one with that
 * criterion play, and a later update that no longer matches stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerStart.HostContext.class)
public class CriteriaTest {
	/**
	 * A date window covering any run, so every layout using it is in date.
	 */
	private static final String NOW = "fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"";
	private CmsPlayer host;

	private int current() {
		WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
		return layout == null ? 0 : layout.layoutId;
	}

	@Test
	public void weatherAndPushedCriteriaChooseTheLayout() throws Exception {
		// Temperature 12 meets "gt 10", so layout 2 beats the default 1; layout 3, at the higher
		// priority 2, needs mood "happy", which is unset at the start.
		host = new CmsPlayer("cycle", 0, Map.of("weather.json", "{\"temperature\":\"12\"}", "schedule.xml", "<schedule><default file=\"1\"/>"
			+ "<layout file=\"2\" " + NOW + " priority=\"1\" scheduleid=\"6\"><criteria metric=\"temperature\" condition=\"gt\" type=\"weather\">10</criteria></layout>"
			+ "<layout file=\"3\" " + NOW + " priority=\"2\" scheduleid=\"7\"><criteria metric=\"mood\" condition=\"eq\" type=\"custom\">happy</criteria></layout>"
			+ "</schedule>"), "1.xlf", "2.xlf", "3.xlf", "red.png");
		// The message names the layout playing when the wait fails.
		assertTrue("weather layout " + current(), host.runUntil(() -> current() == 2));

		// the subscriber is connected once a heartbeat has come through it
		host.cms.heartbeatMillis = 200;
		Object before = Xibo.lastHeartbeat;
		assertTrue(host.runUntil(() -> Xibo.lastHeartbeat != before));
		// an assessment under way takes no second request: push when none is
		assertTrue(host.runUntil(() -> !host.player.displayManager.scheduleUpdating));
		// mood "happy" matches layout 3, whose priority 2 puts it above the weather layout.
		host.cms.push("HW1", "{\"action\":\"criteriaUpdate\",\"criteriaUpdates\":[{\"metric\":\"mood\",\"ttl\":600,\"value\":\"happy\"}]}", false);
		assertTrue("pushed criterion " + current(), host.runUntil(() -> current() == 3));
		assertTrue(host.runUntil(() -> !host.player.displayManager.scheduleUpdating));
		// "sad" no longer matches layout 3, so play falls back to layout 2, whose weather
		// criterion still holds.
		host.cms.push("HW1", "{\"action\":\"criteriaUpdate\",\"criteriaUpdates\":[{\"metric\":\"mood\",\"ttl\":600,\"value\":\"sad\"}]}", false);
		assertTrue("criterion gone " + current(), host.runUntil(() -> current() == 2));
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
