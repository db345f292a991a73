package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import cmsstub.Cms;
import de.greenrobot.event.EventBus;
import events.HeartBeatEvent;
import events.XmrReconfigureEvent;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import network.NetworkRoamComponent;
import org.conscrypt.Conscrypt;
import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.PlayerStart;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsService;

/**
 * The CMS push channel from the program's start: the display registers with the CMS stand-in, whose
 * settings name the XMR address; the player starts and binds the subscriber service, which connects
 * to the stand-in's publisher (heartbeats); an encrypted "collectNow" pushed to the display starts an
 * XMDS run. Then the reconnect rule: a heartbeat check with no XMR message for 15 minutes rebinds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerStart.HostContext.class)
public class XmrChannelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Public with a public onEvent so EventBus can deliver to it. The list copes with delivery
	 * from another thread.
	 */
	public static class Reconfigures {
		public final List<XmrReconfigureEvent> events = new CopyOnWriteArrayList<>();

		public void onEvent(XmrReconfigureEvent event) {
			this.events.add(event);
		}
	}

	@Test
	public void pushedActionReachesItsHandler() throws Exception {
		// the provider name of the device, which BaseConverter asks for, made from the classpath's conscrypt
		Security.addProvider(Conscrypt.newProvider("AndroidOpenSSL"));
		Application app = RuntimeEnvironment.getApplication();
		// an installed package's version, as the device reports it
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "4.0";
		Cms cms = Cms.start(0, tmp.newFolder("content").toPath(), tmp.newFolder("out").toPath(), "key");
		// A heartbeat every 200 ms, so the first one arrives well within the wait below.
		cms.heartbeatMillis = 200;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			prefs.edit().putString("serverAddress", cms.url()).putString("serverKey", "key")
				.putString("hardwareKey", "hk13").putString("defaultDisplayName", "xmr").commit();
			XmdsConfig.loadSettings(prefs, app, true);
			new NetworkRoamComponent(app).getBackoffRemaining();
			assertEquals(cms.xmrPort(), XmdsConfig.xmrPort);

			DateTime started = Xibo.lastHeartbeat;
			Player player = Robolectric.buildActivity(Player.class).setup().get();
			// Up to 300 × 100 ms = 30 s, idling the main looper so the player's main-thread work
			// runs.
			for (int i = 0; i < 300 && Xibo.lastHeartbeat == started; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			assertNotEquals("no heartbeat through the subscriber", started, Xibo.lastHeartbeat);
			// Empties the queue of services started so far, so the next one taken is the push's.
			while (shadowOf(app).getNextStartedService() != null) {
			}

			cms.push("hk13", "{\"action\":\"collectNow\"}");
			Intent run = null;
			// Up to 200 × 100 ms = 20 s for the XMDS run to start.
			for (int i = 0; i < 200 && run == null; i++) {
				Thread.sleep(100);
				run = shadowOf(app).getNextStartedService();
			}
			assertNotNull("collectNow started no service", run);
			assertEquals(XmdsService.class.getName(), run.getComponent().getClassName());

			// Heartbeats an hour apart, so none resets lastHeartbeat during the checks below.
			cms.heartbeatMillis = 3_600_000;
			Reconfigures reconfigures = new Reconfigures();
			EventBus.getDefault().register(reconfigures);
			// 14 minutes is under the 15-minute limit, so no rebind. The check just after assumes
			// the handler posts before returning.
			Xibo.lastHeartbeat = new DateTime().minusMinutes(14);
			player.displayManager.onEventAsync(new HeartBeatEvent());
			assertEquals(0, reconfigures.events.size());
			// 16 minutes passes the limit, so exactly one reconfigure, marked as a heartbeat
			// timeout.
			Xibo.lastHeartbeat = new DateTime().minusMinutes(16);
			player.displayManager.onEventAsync(new HeartBeatEvent());
			assertEquals(1, reconfigures.events.size());
			assertTrue(reconfigures.events.get(0).heartbeatTimeout);
		} finally {
			cms.stop();
		}
	}
}
