/*
 * Checks the setup wizard's manual connect against a CMS stub: the bridge call registers the
 * display under the device's hardware key, with the given name, and closes the wizard. The main
 * looper is idled so the work started by the call can finish before the checks.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import cmsstub.Cms;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.xmds.CollectCycleTest;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;

/** The wizard's Connect, as its page calls the bridge: the display registers and the wizard closes. */
@RunWith(RobolectricTestRunner.class)
public class WizardConnectTest {
	@Test
	public void connectRegistersTheDisplay() throws Exception {
		Cms cms = Cms.start(0, CollectCycleTest.content(), Files.createTempDirectory("cmsout"), "KEY");
		try {
			// the device's id, which becomes its hardware key
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
			ConfigActivity wizard = Robolectric.buildActivity(ConfigActivity.class).setup().get();
			wizard.bridge.manualConnect(cms.url(), "KEY", "Lobby");
			// Two seconds of looper time lets the registration round trip finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

			// The stub stores the display under XmdsConfig's hardware key; its name must be the
			// one passed to manualConnect.
			assertEquals("Lobby", cms.display(XmdsConfig.hardwareKey).get("displayName"));
			assertTrue(LicenceState.isRegistered());
			assertTrue(wizard.isFinishing());
		} finally {
			cms.stop();
		}
	}
}
