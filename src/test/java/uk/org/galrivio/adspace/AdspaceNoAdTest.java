package uk.org.galrivio.adspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.org.galrivio.adspace.AdspacePlayTest.sspWidget;

import adexchange.AdExchange;
import android.app.Application;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import player.video.SspAdMedia;

/** An exchange with no ads: the ssp widget fills its time with a spacer and reports no impression. */
@RunWith(RobolectricTestRunner.class)
public class AdspaceNoAdTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sspWidgetPlaysASpacerForItsTime() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try (AdExchange exchange = new AdExchange(0, tmp.newFolder().toPath())) {
			// With nothing stored, the helper waits only for the ad list request.
			SspAdMedia ssp = sspWidget(app, exchange, false);
			assertEquals("spacer", ssp.ad.widgetType);
			// Starts the widget at offset zero.
			ssp.start(0);
			// the widget takes the spacer's timing: two seconds, then the region moves on
			assertEquals(2000, ssp.endMillis - ssp.startMillis);
			ssp.stop();
			// A spacer is not an ad, so the exchange gets no impression.
			assertTrue(exchange.hits("/imp").isEmpty());
		}
	}
}
