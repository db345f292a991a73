package app.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import de.greenrobot.event.EventBus;
import devicestub.PanelService;
import events.ScreenShotRequestEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import testing.CmsPlayer;
import uk.org.galrivio.xmds.CollectCycleTest;

/** On a panel with its own screenshot service, a screenshot request is taken by the panel and its file sent to the CMS. */
@RunWith(RobolectricTestRunner.class)
public class VendorScreenshotTest {
	private CmsPlayer host;

	@Test
	public void panelScreenshotReachesTheCms() throws Exception {
		// the device the program started on (the Application picked the controller before the test)
		ShadowBuild.setManufacturer("Hisense");
		ShadowBuild.setBrand("Hisense");
		ShadowBuild.setModel("DM65");
		PanelService service = new PanelService();
		// Binding to the panel's service intent returns the stub, so the controller talks to it
		// instead of failing to bind.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
			new Intent().setClassName("com.xbh.sdk.demo", "com.android.server.hisense.HisenseService"),
			new ComponentName("com.xbh.sdk.demo", "com.android.server.hisense.HisenseService"), service);
		DeviceUtils.controller = null;
		DeviceUtils.init(RuntimeEnvironment.getApplication());
		host = new CmsPlayer("cycle", "1.xlf", "red.png");
		assertTrue(DeviceUtils.getController(RuntimeEnvironment.getApplication()) instanceof hisense.HisenseDevice);

		EventBus.getDefault().post(new ScreenShotRequestEvent());
		// The wait ends once the stub CMS has saved a SubmitScreenShot call; a failed read of its
		// output counts as not yet.
		assertTrue(host.runUntil(() -> {
			try {
				return CollectCycleTest.saved(host.out, "SubmitScreenShot");
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@After
	public void stop() {
		// host is still null if the test failed before constructing it.
		if (host != null) host.stop();
	}
}
