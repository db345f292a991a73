/*
 * Drives the setup wizard's JavaScript bridge directly and reads each answer as the last URL the
 * WebView loaded. start() begins a CMS stub and resets the static LicenceState.xmrActive and
 * XmdsConfig.hardwareKey, which tests would otherwise share. It also fixes the version and the
 * Android id, then builds ConfigActivity. The tests cover a successful manual connect, filling the
 * page on load, and each kind of refused connection.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import cmsstub.Cms;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.ProgramTest;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;

/** The setup wizard: its page calls the bridge "Android" as config.html does; the page's answers are the javascript: URLs loaded. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest extends ProgramTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Cms cms;
	private ConfigActivity activity;

	@Before
	public void start() throws Exception {
		cms = Cms.start(0, tmp.newFolder("content").toPath(), tmp.newFolder("out").toPath(), "KEY");
		LicenceState.xmrActive = false;
		XmdsConfig.hardwareKey = null;
		// the manifest names no version; the installed package has one
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "4.0";
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
		
		activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
	}

	@After
	public void stop() {
		cms.stop();
	}

	/**
	 * Advances the main looper by 2 s so that work the bridge posts back runs, then returns the
	 * last loaded URL. Before any bridge call, that URL is the page itself.
	 */
	private String page() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	@Test
	public void manualConnectRegistersWithTheCmsAndLeavesForThePlayer() {
		assertEquals("file:///android_asset/config/config.html", page());
		activity.bridge.manualConnect(cms.url(), "KEY", "Lobby");
		// The answer is not checked here; the call only lets the connect finish.
		page();

		// The display name passed to manualConnect is stored by the CMS under the hardware key
		// that the connect set.
		assertEquals("Lobby", cms.display(XmdsConfig.hardwareKey).get("displayName"));
		assertEquals(cms.url(), PreferenceManager.getDefaultSharedPreferences(activity).getString("serverAddress", null));
		assertEquals(cms.url(), XmdsConfig.serverAddress);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageIsFilledWithTheCurrentSettingsOnLoad() {
		XmdsConfig.serverAddress = cms.url();
		XmdsConfig.serverKey = "KEY";
		activity.bridge.loaded();
		String js = page();
		// Slashes in the address are escaped as \/ in the answer. Only the start is compared,
		// because more fields follow.
		assertTrue(js, js.startsWith("javascript:loadedResponse({serverAddress: \"" + cms.url().replace("/", "\\/") + "\", serverKey: \"KEY\""));
	}

	@Test
	public void refusedConnectionsAreReportedToThePageAndNothingIsSaved() {
		activity.bridge.manualConnect("", "", "");
		assertEquals("javascript:manualConnectResponse({error:true, message: \"Incorrect CMS address\"})", page());
		// An address that cannot be reached gets the same answer as an empty one, and no address
		// is saved.
		activity.bridge.manualConnect("http://127.0.0.1:1", "KEY", "Lobby");
		assertEquals("javascript:manualConnectResponse({error:true, message: \"Incorrect CMS address\"})", page());
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(activity).getString("serverAddress", null));

		activity.bridge.manualConnect(cms.url(), "WRONG", "Lobby");
		assertTrue(page(), page().contains("The Server key you entered does not match"));

		// With automatic authorisation off, the connect is reported as awaiting authorisation and
		// the wizard stays open.
		cms.autoAuthorise = false;
		activity.bridge.manualConnect(cms.url(), "KEY", "Lobby");
		assertEquals("javascript:manualConnectResponse({error:true, message: \"Display is awaiting authorisation\"})", page());
		assertFalse(activity.isFinishing());
	}
}
