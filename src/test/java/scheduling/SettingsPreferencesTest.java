/*
 * Tests the preferences the settings fragment reacts to, for a CMS that reports protocol version
 * 3. Before each test a CMS is started, the player's server settings are stored and loaded, and
 * SettingsActivity is built. click() clicks a preference by key, idles the main looper and returns
 * the dialog that opened. The tests check that a new licence code clears the licensed flag, that a
 * new collect interval rearms the licence alarm, and that the splash replacement opens an image
 * chooser.
 */
package scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import cmsstub.Cms;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import testing.ProgramTest;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.player.SettingsActivity;
import uk.org.galrivio.xmds.XmdsConfig;

/** The settings screen for a CMS of protocol version 3: the preferences the fragment listens to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest extends ProgramTest {
	private Cms cms;
	private Application app;
	private SettingsFragment fragment;

	@Before
	public void open() throws Exception {
		ShadowLog.stream = Boolean.getBoolean("lab.showLog") ? System.out : null;
		this.app = RuntimeEnvironment.getApplication();
		for (File volume : this.app.getExternalFilesDirs(null)) {
			ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
		}
		Path dir = Files.createTempDirectory("cms");
		this.cms = Cms.start(0, Files.createDirectories(dir.resolve("content")), dir.resolve("out"), "KEY");
		// Set after start and before the settings load so the player sees a version 3 CMS.
		this.cms.version = 3;
		PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("serverAddress", this.cms.url())
				.putString("serverKey", "KEY").putString("hardwareKey", "HW1").commit();
		XmdsConfig.loadSettings(PreferenceManager.getDefaultSharedPreferences(this.app), this.app, true);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		this.fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@After
	public void stop() {
		this.cms.stop();
	}

	private AlertDialog click(String key) {
		ListView list = this.fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(list, i, list.getAdapter().getItemId(i));
				// The dialog only appears once the main looper runs the click's posted work.
				shadowOf(Looper.getMainLooper()).idle();
				return (AlertDialog) ShadowDialog.getLatestDialog();
			}
		}
		fail("no preference " + key);
		// fail throws, so this return only satisfies the compiler.
		return null;
	}

	@Test
	public void newLicenceCodeClearsTheLicence() {
		EditTextPreference code = (EditTextPreference) this.fragment.findPreference("emailAddress");
		AlertDialog dialog = click("emailAddress");
		code.getEditText().setText("ANOTHER-CODE");
		// Confirms the dialog so the new text is saved and the fragment's listener runs.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ANOTHER-CODE", code.getText());
		// Defaults to true, so this passes only if the flag is stored as false.
		assertFalse(this.app.getSharedPreferences("XIBO", Context.MODE_PRIVATE).getBoolean("LICENSED", true));
	}

	@Test
	public void newCollectIntervalRearmsTheLicenceAlarm() {
		ShadowAlarmManager alarms = shadowOf(this.app.getSystemService(AlarmManager.class));
		// Picks the first entry, whose value the next assertion shows is "60".
		shadowOf(click("collectInterval")).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("60", ((ListPreference) this.fragment.findPreference("collectInterval")).getValue());
		boolean found = false;
		// Scans every scheduled alarm; one for LicenceServiceReceiver repeating every 60000 ms (60
		// s × 1000) is enough.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			found |= LicenceServiceReceiver.class.getName().equals(intent.getComponent().getClassName()) && alarm.interval == 60000;
		}
		assertTrue(found);
	}

	@Test
	public void splashReplacementOpensAChooser() {
		click("splashScreenReplacement");
		Intent chooser = shadowOf(this.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real request, which asks for any image type.
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
	}
}
