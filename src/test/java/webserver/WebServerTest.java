package webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import app.scheduling.WidgetHitTester;
import java.net.ServerSocket;
import java.util.Map;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.CmsPlayer;

/**
 * The player's own web server (DisplayManager.startWebServer) on the port the CMS sets: the status
 * probe, the data connector page and a packaged HTML widget's files, extracted from the package the
 * CMS stand-in served and loaded by the widget's web view from this server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
	private CmsPlayer host;

	@Test
	public void servesStatusDataConnectorPageAndPackages() throws Exception {
		int port;
		// Binding port 0 and closing again yields a free port, which the player's own server is
		// then given.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		host = new CmsPlayer("localserver", port, Map.of(), "1.xlf", "site.zip");
		String local = "http://localhost:" + port + "/";
		// Waits until layout 1 is shown and the packaged page is served, because the package is
		// extracted only after the player has fetched it.
		assertTrue(host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			return layout != null && layout.layoutId == 1 && get(local + "package_1001/index.html").contains("packaged page");
		}));
		assertEquals("OK", get(local + "status"));
		assertTrue(get(local + "data_connector.html").contains("xiboDC.js"));
		// get turns a failed response into its status code, so a file missing from a package reads
		// as "404".
		assertEquals("404", get(local + "package_1001/missing.html"));
		// The widget loads from this server, with a query string appended to the page.
		assertTrue(lastLoadedByWidget().startsWith(local + "package_1001/index.html?"));
	}

	private String lastLoadedByWidget() {
		android.view.ViewGroup main = host.player.findViewById(com.signage.lab.R.id.main_layout);
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof WebView) return shadowOf((WebView) main.getChildAt(i)).getLastLoadedUrl();
		}
		return null;
	}

	/**
	 * Gives the body on success, the status code otherwise and the exception text on error, so
	 * callers compare strings and never throw.
	 */
	private static String get(String url) {
		try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
			return r.isSuccessful() ? r.body().string() : String.valueOf(r.code());
		} catch (Exception e) {
			return e.toString();
		}
	}

	@After
	public void stop() {
		// host stays null if the player could not be built.
		if (host != null) host.stop();
	}
}
