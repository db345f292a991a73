package app.dataconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import app.scheduling.LocalDataManager;
import app.scheduling.RegionPlayer;
import dcstub.DataEndpoint;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import player.video.TimedPlayer;
import testing.CmsPlayer;

/**
 * A data connector the schedule names: the display manager opens the data connector page from its
 * own web server in a hidden web view with the "Android" bridge, naming the connector's script (its
 * "js" file, which the page loads). Robolectric's web view runs no
 * script, so the test plays the page's part: the page load ends (initialise is called with the
 * data set and its parameters), then the connector asks the stand-in endpoint through the bridge
 * and hands the answer back with setData, then notifies the host, which tells the playing widget.
 */
@RunWith(RobolectricTestRunner.class)
public class DataConnectorTest {
	private CmsPlayer host;
	private DataEndpoint endpoint;

	@Test
	public void scheduledConnectorFetchesFromTheEndpoint() throws Exception {
		// Port 0 takes any free port.
		endpoint = DataEndpoint.start(0);
		String params = endpoint.url() + "/data?name=demo&count=3";
		// The params URL is encoded because its raw & would break the XML attribute.
		String schedule = "<schedule><default file=\"1\"/><dataConnectors><connector scheduleid=\"5\" dataSetId=\"7\" js=\"connector.js\""
			+ " dataParams=\"" + URLEncoder.encode(params, StandardCharsets.UTF_8) + "\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\" priority=\"1\"/></dataConnectors></schedule>";
		host = new CmsPlayer("localserver", 0, Map.of("schedule.xml", schedule), "1.xlf", "connector.js", "site.zip");
		// The connector's web view appears only after the schedule is read, so wait for both.
		assertTrue(host.runUntil(() -> !host.player.displayManager.dataConnectors.isEmpty()
			&& host.player.displayManager.dataConnectors.get(0).webView != null));
		DataConnector connector = host.player.displayManager.dataConnectors.get(0);
		WebView view = connector.webView;
		assertEquals(7, connector.dataSetId);
		assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/data_connector.html?js=connector.js"));

		// Robolectric never finishes the load itself, so the test ends it to trigger initialise.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		DataConnectorInterface bridge = (DataConnectorInterface) shadowOf(view).getJavascriptInterface("Android");
		assertNotNull(bridge);
		// The request goes through the bridge to the endpoint named in dataParams, with no extra
		// headers.
		JSONObject answer = new JSONObject(bridge.makeRequest(connector.dataParams, ""));
		assertEquals(200, answer.getInt("status"));
		bridge.setData("demo", answer.getString("data"));

		assertEquals("{\"name\":\"demo\",\"items\":[1,2,3]}", LocalDataManager.getInstance().data.get("demo").value);
		// The endpoint saw the path and query exactly as before encoding, so the schedule parser
		// decoded dataParams.
		assertEquals("/data?name=demo&count=3", endpoint.requests.get(0));

		// the page tells the player the data is there; the playing widget's page is told in turn
		assertTrue(host.runUntil(() -> host.player.displayManager.layoutManager.currentLayout != null
			&& host.player.displayManager.layoutManager.currentLayout.layoutId == 1));
		TimedPlayer widget = (TimedPlayer) ((RegionPlayer) host.player.displayManager.layoutManager.currentLayout.regions.get(0)).getCurrentMedia();
		// notifyHost only reaches a widget that has started and has its web view.
		assertTrue(host.runUntil(() -> widget.started && widget.webView != null));
		bridge.notifyHost("demo");
		// The widget hears of the data through notifyData, evaluated in its page.
		assertTrue(host.runUntil(() -> widget.webView != null && String.valueOf(shadowOf(widget.webView).getLastEvaluatedJavascript()).contains("xiboIC.notifyData(\"demo\")")));
	}

	@After
	public void stop() {
		if (host != null) host.stop();
		if (endpoint != null) endpoint.stop();
	}
}
