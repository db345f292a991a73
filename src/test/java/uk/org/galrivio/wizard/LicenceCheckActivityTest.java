/*
 * Exercises LicenceCheckActivity and LicenceState against the Licence stub and the preferences
 * that hold the install date and the last licence check. freshInstall clears the static
 * LicenceState fields, so each test reads them again from preferences. installedDaysAgo moves the
 * stored install date back to test the 14-day trial. The last-check time is set directly to test
 * the 30-day grace.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import com.signage.lab.R;
import java.time.Duration;
import licencestub.Licence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.ProgramTest;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.LicenceVerifier;
import uk.org.galrivio.xmds.XmdsConfig;

/** The licence screen: the state it shows, a code the licence service refuses, skip; the trial and grace rules; an invalid answer. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckActivityTest extends ProgramTest {
	private static final long DAY = 86_400_000L;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshInstall() {
		// what a new process reads again from the preferences
		LicenceState.licensed = null;
		LicenceState.installDate = null;
		LicenceState.licenceLabel = "";
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "4.0";
	}

	private void installedDaysAgo(double days) {
		// Fractional days are allowed: 13.5 days moves the date back 13.5 × 86 400 000 = 1 166 400
		// 000 ms.
		app.getSharedPreferences("XIBO", 0).edit().putLong("INSTALL_DATE", System.currentTimeMillis() - (long) (days * DAY)).commit();
	}

	private static String shown(LicenceCheckActivity activity) {
		return ((TextView) activity.findViewById(R.id.wizard_licence_existing_info)).getText().toString();
	}

	@Test
	public void enteredCodeIsRefusedByTheLicenceService() throws Exception {
		Licence service = Licence.start(0);
		try {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", service.url()).commit();
			LicenceCheckActivity activity = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
			activity.licenceCodeInput.setText("ABC-123");
			activity.findViewById(R.id.wizard_licence_button).performClick();
			assertEquals(View.VISIBLE, activity.progressView.getVisibility());
			// presenter stays set while the request is in flight; the loop waits up to 300 rounds
			// for it to be cleared.
			for (int i = 0; i < 300 && activity.presenter != null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}

			assertNull(activity.presenter);
			// The typed code is sent in the request's email field and also saved as the
			// emailAddress preference.
			assertEquals("ABC-123", service.requests.get(0).get("email"));
			assertEquals(activity.getString(R.string.licence_dialog_failed_trial), activity.licenceCodeInput.getError().toString());
			assertFalse(LicenceState.checkLicence(app, false));
			assertEquals("ABC-123", PreferenceManager.getDefaultSharedPreferences(app).getString("emailAddress", null));
			// A refused check still records when the last check happened.
			assertNotEquals(0, app.getSharedPreferences("XIBO", 0).getLong("LAST_LICENSE_CHECK", 0));
		} finally {
			service.stop();
		}
	}

	@Test
	public void emptyCodeIsRefusedAndSkipCloses() {
		LicenceCheckActivity activity = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
		activity.licenceCodeInput.setText("");
		activity.findViewById(R.id.wizard_licence_button).performClick();
		// An empty code gets a field error, and no request is started.
		assertEquals("This field is required", activity.licenceCodeInput.getError().toString());
		assertNull(activity.presenter);

		activity.findViewById(R.id.wizard_licence_skip).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenShowsTrialDaysLeftThenNotLicensedAfterFourteenDays() {
		LicenceCheckActivity fresh = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
		assertEquals("This player is on a trial licence with 14 days left.", shown(fresh));

		// installDate is cleared before each new activity, so the changed preference is read
		// again.
		LicenceState.installDate = null;
		installedDaysAgo(13.5);
		// 14 − 13.5 leaves half a day, which is shown as 1 day left.
		assertEquals("This player is on a trial licence with 1 days left.", shown(Robolectric.buildActivity(LicenceCheckActivity.class).setup().get()));

		LicenceState.installDate = null;
		// 14.01 days is just past the trial: the text says not licensed and the info view is
		// hidden.
		installedDaysAgo(14.01);
		LicenceCheckActivity expired = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
		assertEquals("This player is not licensed.", shown(expired));
		assertEquals(View.GONE, expired.findViewById(R.id.wizard_licence_existing_info).getVisibility());
		assertFalse(LicenceState.isLicensed(app));
	}

	@Test
	public void graceEndsThirtyDaysAfterTheLastLicenceCheck() {
		// No stored last check counts as expired.
		assertTrue("never checked", LicenceState.isTrialExpired(app));
		app.getSharedPreferences("XIBO", 0).edit().putLong("LAST_LICENSE_CHECK", System.currentTimeMillis() - 29 * DAY).commit();
		assertFalse(LicenceState.isTrialExpired(app));
		// 29 days is still within grace; 30 days plus one minute is past it.
		app.getSharedPreferences("XIBO", 0).edit().putLong("LAST_LICENSE_CHECK", System.currentTimeMillis() - 30 * DAY - 60_000).commit();
		assertTrue(LicenceState.isTrialExpired(app));
	}

	@Test
	public void invalidAnswerOfTheLicenceServiceNeverLicenses() throws Exception {
		Licence service = Licence.start(0);
		try {
			XmdsConfig.serverAddress = service.url();
			XmdsConfig.emailAddress = "ABC-123";
			XmdsConfig.displayName = "Lobby";
			// The stub answers with an invalid body, and the check must throw rather than return
			// normally.
			service.invalidBody = true;
			try {
				LicenceVerifier.checkLocalLicence(app);
				fail("INVALID accepted");
			} catch (ArrayIndexOutOfBoundsException e) {
				// "INVALID" has no version field
			}
			// The request carries "4" as the version for versionName "4.0", and installationName
			// as the id.
			assertEquals("4", service.requests.get(0).get("version"));
			assertEquals(LicenceState.installationName, service.requests.get(0).get("id"));
		} finally {
			service.stop();
		}
	}
}
