/*
 * Runs the code-activation flow of ConfigActivity against two local stubs, a TLS activation
 * service and a CMS. The bridge generates a code, and the page receives it as a javascript: URL.
 * The stub records one poll, then approve makes the next poll return the CMS address and key. The
 * activity then registers with the CMS, saves both values and finishes.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activationstub.Activation;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import cmsstub.Cms;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Code activation: the wizard shows a code and polls the activation service at its fixed https
 * address until the code is approved. The JVM reaches that address through the stand-in, set as its
 * HTTPS proxy, and trusts the stand-in's certificate: JVM settings only, read when the program connects.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeActivationTest {
	static {
		// These properties are set in a static block so they are in place before the first TLS
		// connection; the JVM reads them when it builds its default trust context.
		System.setProperty("javax.net.ssl.trustStore", "src/test/resources/activation/trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void codeIsShownThenPolledUntilApprovedAndThePlayerIsConnected() throws Exception {
		Cms cms = Cms.start(0, tmp.newFolder("content").toPath(), tmp.newFolder("out").toPath(), "KEY");
		Activation service = Activation.start(0, getClass().getResourceAsStream("/activation/server.p12"), "changeit".toCharArray());
		// The proxy is set only after the stub has started, because its port is known only then.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(service.port()));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "4.0";
		// Fixing ANDROID_ID lets the display the CMS registers be looked up by that value
		// afterwards.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
		ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		try {
			activity.bridge.generateCode();
			waitFor(() -> activity.bridge.userCode != null);
			String code = activity.bridge.userCode;
			// The exact URL the activity loads to pass the new code to the page.
			String shown = "javascript:licenceGenerateCodeResponse({user_code:\"" + code + "\"})";
			waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idle();
				return shown.equals(shadowOf(activity.webView).getLastLoadedUrl());
			});

			waitFor(() -> service.polls.size() == 1);
			// The single poll is recorded as the user code, the device code and an empty JSON
			// object, separated by spaces.
			assertEquals(code + " " + activity.bridge.deviceCode + " {}", service.polls.get(0));
			service.approve(code, cms.url(), "KEY");
			waitFor(activity::isFinishing);

			// Two polls in total: the one before approval and the one that returned the CMS
			// details.
			assertEquals(2, service.polls.size());
			assertNotNull(cms.display("5e1f0a2b3c4d5e6f"));
			assertEquals(cms.url(), PreferenceManager.getDefaultSharedPreferences(activity).getString("serverAddress", null));
			assertEquals("KEY", PreferenceManager.getDefaultSharedPreferences(activity).getString("serverKey", null));
		} finally {
			activity.bridge.stop();
			service.stop();
			cms.stop();
		}
	}

	/**
	 * Runs up to 300 rounds. Each round advances the looper by 100 ms and sleeps 100 ms, about 30
	 * s of real time in all. The test fails if the condition is still false.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
