package scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import app.stat.AppDatabaseHelper;
import backupstub.Backup;
import cmsstub.Cms;
import com.google.gson.JsonObject;
import com.signage.lab.R;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import testing.ProgramTest;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.player.SettingsActivity;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * The settings screen of a configured player: the su and root CA checks (events through the bus to
 * the fragment and back), the configuration backup to its service, and a server change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends ProgramTest {
	/**
	 * Directory under target that both the trust store and the backup service are built from.
	 */
	private static final Path BACKUP = Paths.get("target", "backup-stand-in").toAbsolutePath();
	/** Commands as a registered player holds them from the CMS's "commands" setting. */
	private static final String WIFI = "wifi|Office|wpa|secret";
	private Cms cms;
	private Backup backup;
	private ActivityController<SettingsActivity> controller;
	private SettingsFragment fragment;

	/** The JVM's own settings: https goes through the stand-in, which the trust store vouches for. */
	@BeforeClass
	public static void pointHttpsAtStandIn() throws Exception {
		// Set once per class; the proxy port is set per test in open() because the backup's port
		// changes with each start.
		System.setProperty("javax.net.ssl.trustStore", Backup.trustStore(BACKUP).toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Every https request the program makes goes to this host, whatever host its URL names.
		System.setProperty("https.proxyHost", "127.0.0.1");
	}

	/**
	 * deviceOwner makes DeviceAdmin the device owner before the activity is built; only the backup
	 * test asks for it.
	 */
	private void open(boolean deviceOwner) throws Exception {
		ShadowLog.stream = Boolean.getBoolean("lab.showLog") ? System.out : null;
		Application app = RuntimeEnvironment.getApplication();
		if (deviceOwner) {
			shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, DeviceAdmin.class));
		}
		// Marks every external files volume mounted.
		for (File volume : app.getExternalFilesDirs(null)) {
			ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
		}
		Path dir = Files.createTempDirectory("cms");
		this.cms = Cms.start(0, Files.createDirectories(dir.resolve("content")), dir.resolve("out"), "KEY");
		this.backup = Backup.start(0, BACKUP, "YOUR_BACKUP_PSK");
		// Completes the proxy settings: https now reaches this test's backup service.
		System.setProperty("https.proxyPort", "" + this.backup.port());
		// The commands setting holds two commands with wifi first, which the backup test reads at
		// index 0.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", this.cms.url())
				.putString("serverKey", "KEY").putString("hardwareKey", "HW1")
				.putString("commands", "[{\"code\":\"wifi\",\"commandString\":\"" + WIFI + "\"},{\"code\":\"reboot\",\"commandString\":\"reboot\"}]").commit();
		XmdsConfig.loadSettings(PreferenceManager.getDefaultSharedPreferences(app), app, true);
		// Built only after the settings are committed and loaded, so the fragment opens on a
		// configured player.
		this.controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		this.fragment = (SettingsFragment) this.controller.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	@After
	public void stop() throws Exception {
		this.cms.stop();
		this.backup.stop();
	}

	private void click(String key) {
		// Rows are found by scanning the adapter for a Preference with the key; a missing key
		// fails the test. The main looper is not idled here, so callers wait through summary().
		ListView list = this.fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(list, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		fail("no preference " + key);
	}

	/** The summary once the fragment has set one (the check runs on the bus's own thread). */
	private String summary(String key) throws InterruptedException {
		Preference preference = this.fragment.findPreference(key);
		// Polls up to 200 times at 50 ms, about 10 s, idling the main looper each pass so updates
		// posted by the check run.
		for (int i = 0; i < 200 && preference.getSummary() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If no summary arrived, String.valueOf gives "null", so the assertion shows that text.
		return String.valueOf(preference.getSummary());
	}

	@Test
	public void checksReportWhatTheDeviceHas() throws Exception {
		open(false);
		click("checkSu");
		assertEquals(this.fragment.getString(R.string.pref_su_not_available), summary("checkSu"));

		click("checkLeRootCa");
		String rootCa = summary("checkLeRootCa");
		// Only asserts what the result is not: the root CA is reported neither installed nor
		// available.
		assertNotEquals(this.fragment.getString(R.string.pref_lerootca_installed), rootCa);
		assertNotEquals(this.fragment.getString(R.string.pref_lerootca_available), rootCa);
	}

	@Test
	public void serverChangeClearsLogsAndStats() throws Exception {
		open(false);
		SQLiteDatabase db = AppDatabaseHelper.getInstance(this.fragment.getActivity()).getWritableDatabase();
		// Both tables are emptied first so exactly one row each exists before the server change.
		db.execSQL("DELETE FROM log");
		db.execSQL("DELETE FROM stat");
		ContentValues stat = new ContentValues();
		stat.put("type", "layout");
		db.insert("stat", null, stat);
		ContentValues log = new ContentValues();
		log.put("message", "for the old CMS");
		db.insert("log", null, log);

		PreferenceManager.getDefaultSharedPreferences(this.fragment.getActivity()).edit()
				.putString("serverAddress", "http://127.0.0.1:" + this.backup.port()).commit();
		// Pausing and stopping the activity is what leads to the new address being applied, as the
		// assertions show.
		this.controller.pause().stop();
		// Waits up to 300 × 50 ms, about 15 s, for both tables to empty.
		for (int i = 0; i < 300 && DatabaseUtils.queryNumEntries(db, "log") + DatabaseUtils.queryNumEntries(db, "stat") > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals("http://127.0.0.1:" + this.backup.port(), XmdsConfig.serverAddress);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "log") + DatabaseUtils.queryNumEntries(db, "stat"));
	}

	@Test
	public void backupReachesItsService() throws Exception {
		open(true);
		click("backup");
		assertEquals("Backup completed.", summary("backup"));
		// The last request body the backup service received.
		JsonObject data = this.backup.last.getAsJsonObject("data");
		assertEquals("Android", this.backup.last.get("platform").getAsString());
		// Joined into one string so a single assertion checks URL, key and hardware key together.
		assertEquals(this.cms.url() + " KEY HW1", data.get("cmsUrl").getAsString() + " " + data.get("cmsKey").getAsString() + " " + data.get("hardwareKey").getAsString());
		assertEquals(WIFI, data.getAsJsonArray("commands").get(0).getAsJsonObject().get("command").getAsString());

		// A different pre-shared key makes the next backup request fail at the service.
		this.backup.psk = "ANOTHER";
		// Cleared so summary() waits for the new result instead of returning the earlier "Backup
		// completed.".
		this.fragment.findPreference("backup").setSummary(null);
		click("backup");
		assertEquals("Backup failed. Cannot reach backup service or service returned a failure code", summary("backup"));
	}
}
