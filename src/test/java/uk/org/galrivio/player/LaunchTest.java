/*
 * Checks that the first launch with no saved settings sends the user to the setup wizard. It
 * starts whatever activity the manifest's launch intent names, drains the main looper so that
 * posted work runs, and then expects ConfigActivity as the first activity started.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.org.galrivio.wizard.ConfigActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void unconfiguredPlayerGoesToSetup() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is taken from the launch intent, so the test follows the manifest's launcher
		// entry and does not name it.
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(ConfigActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
