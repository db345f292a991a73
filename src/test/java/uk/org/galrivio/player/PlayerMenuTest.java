package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import cmsstub.Cms;
import com.signage.lab.R;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import testing.ProgramTest;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;

/** The Player's options menu, each item behind the settings password when one is set. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenuTest extends ProgramTest {
	private Cms cms;
	private Application app;

	@Before
	public void configure() throws Exception {
		ShadowLog.stream = Boolean.getBoolean("lab.showLog") ? System.out : null;
		Path dir = Files.createTempDirectory("cms");
		this.cms = Cms.start(0, Files.createDirectories(dir.resolve("content")), dir.resolve("out"), "KEY");
		this.app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("serverAddress", this.cms.url())
				.putString("serverKey", "KEY").putString("hardwareKey", "HW1").commit();
	}

	@After
	public void stopCms() {
		this.cms.stop();
	}

	private Player player(String password) {
		PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("settingsPassword", password).commit();
		Player player = Robolectric.buildActivity(Player.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(this.app).getNextStartedActivity() != null) {
		}
		return player;
	}

	private String next() {
		Intent intent = shadowOf(this.app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		Player player = player("");
		shadowOf(player).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), next());
		shadowOf(player).clickMenuItem(R.id.connectWizard);
		assertEquals(ConfigActivity.class.getName(), next());
		shadowOf(player).clickMenuItem(R.id.licence_check);
		assertEquals(LicenceCheckActivity.class.getName(), next());
		shadowOf(player).clickMenuItem(R.id.system_menu);
		assertEquals(android.provider.Settings.ACTION_SETTINGS, next());
	}

	@Test
	public void passwordGuardsTheMenu() {
		Player player = player("secret");
		shadowOf(player).clickMenuItem(R.id.settings);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(next());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.settings_password)).setText("wrong");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(next());

		shadowOf(player).clickMenuItem(R.id.settings);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.settings_password)).setText("secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SettingsActivity.class.getName(), next());
	}
}
