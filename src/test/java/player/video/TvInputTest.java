package player.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvView;
import app.scheduling.RegionPlayer;
import app.scheduling.WidgetHitTester;
import devicestub.TvInputService;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import testing.CmsPlayer;

/**
 * A video input widget on a television (leanback device): the widget finds the device's HDMI
 * passthrough input through the TV input service, tunes a TV view to it for its duration, and the
 * region moves on to its next widget. Robolectric's TV view shows no picture.
 */
@RunWith(RobolectricTestRunner.class)
public class TvInputTest {
	private CmsPlayer host;

	@Test
	public void televisionInputPlaysForItsDurationThenTheNextWidget() throws Exception {
		// Two inputs, a tuner and an HDMI one; the sessions check at the end shows that only the
		// HDMI one is tuned.
		TvInputService service = new TvInputService().input("tuner.example/.Tuner", TvInputInfo.TYPE_TUNER).input("hdmi.example/.Hdmi/HW2", TvInputInfo.TYPE_HDMI);
		// Registered before the player is built, so the TV input manager it gets is backed by this
		// service.
		ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, service.asInterface());
		// Leanback makes the device a television; it must be set before the player starts.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
		host = new CmsPlayer("tvinput", "1.xlf", "red.png");
		List<String> played = new ArrayList<>();
		assertTrue(host.runUntil(() -> {
			WidgetHitTester layout = host.player.displayManager.layoutManager.currentLayout;
			if (layout == null || layout.layoutId != 1) return false;
			BasePlayer media = ((RegionPlayer) layout.regions.get(0)).getCurrentMedia();
			// A type counts only once its view exists, so a widget that never attached a view is
			// left out of the order.
			if (media != null && media.getView() != null && !played.contains(media.widgetType)) played.add(media.widgetType);
			// Checked on every poll while the input widget is current, not only once.
			if (media instanceof TvInputPlayer && media.getView() != null) assertTrue(media.getView() instanceof TvView);
			return played.contains("image");
		}));
		assertEquals(List.of("videoin", "image"), played);
		// Exactly one session, on the HDMI input: the tuner is never opened, and the input is
		// tuned only once.
		assertEquals(List.of("hdmi.example/.Hdmi/HW2"), service.sessions);
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
