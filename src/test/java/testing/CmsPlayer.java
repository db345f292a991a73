package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import cmsstub.Cms;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogTree;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.XmdsService;

/**
 * A configured player against the CMS stand-in serving a content folder copied from the test
 * resources: the device's part (installed version, free storage, the audio it decodes), the
 * Player activity, and one run of the XMDS service (register, schedule, required files).
 */
public final class CmsPlayer {
	public final Cms cms;
	public final Player player;
	/** the CMS stand-in's content, and where it keeps what the player sent it */
	public final Path content, out;

	public CmsPlayer(String resources, String... names) throws Exception {
		// No extra files, and serverPort 0.
		this(resources, 0, java.util.Map.of(), names);
	}

	/** written: more content files, name to text (a schedule naming a test's own port, say); "setting.X" is setting X the CMS sends. */
	public CmsPlayer(String resources, int serverPort, java.util.Map<String, String> written, String... names) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (Boolean.getBoolean("lab.showLog")) {
			ShadowLog.stream = System.out;
			Log2.plant(new LogTree() {
				public void log(String tag, int priority, String message) {
					System.out.println(tag + ": " + message);
				}
			});
		}
		Path content = this.content = Files.createTempDirectory("content");
		for (String name : names) {
			Files.copy(Paths.get("src/test/resources", resources, name), content.resolve(name));
		}
		for (java.util.Map.Entry<String, String> file : written.entrySet()) {
			// "setting." keys are not files; they go into the CMS settings once it has started.
			if (!file.getKey().startsWith("setting.")) Files.writeString(content.resolve(file.getKey()), file.getValue());
		}
		this.out = Files.createTempDirectory("cms");
		// The content is in place before the CMS starts serving it.
		this.cms = Cms.start(0, content, this.out, "KEY");
		for (java.util.Map.Entry<String, String> file : written.entrySet()) {
			// substring(8) drops "setting.", so "setting.foo" becomes setting foo.
			if (file.getKey().startsWith("setting.")) this.cms.settings.put(file.getKey().substring(8), file.getValue());
		}
		// The same port goes both to the CMS settings and to the player's preferences.
		this.cms.settings.put("serverPort", String.valueOf(serverPort));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", this.cms.url())
			.putString("serverKey", "KEY").putString("hardwareKey", "HW1").putString("serverPort", String.valueOf(serverPort)).commit();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
		ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
		for (String name : names) {
			if (name.endsWith(".mp3")) {
				// Each mp3 is registered at its path in the player's files folder as 2000 ms long
				// with no preparation delay, so playing it ends after 2 s.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(app.getFilesDir(), name))), new ShadowMediaPlayer.MediaInfo(2000, 0));
			}
		}
		this.player = Robolectric.buildActivity(Player.class).setup().get();
		// The activity exists before this one XMDS run, which runs to completion on the calling
		// thread.
		Robolectric.buildService(XmdsService.class).create().get().onHandleIntent(new Intent());
	}

	/** Runs the main looper (and real time) until the condition holds or about 40 s pass. */
	public boolean runUntil(BooleanSupplier condition) throws Exception {
		// 400 polls × 100 ms is 40 s of looper time, but only about 8 s of real sleep (400 × 20
		// ms) plus the work done.
		for (int i = 0; i < 400; i++) {
			if (condition.getAsBoolean()) return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// One last check after the final idle.
		return condition.getAsBoolean();
	}

	public void stop() {
		this.cms.stop();
	}
}
