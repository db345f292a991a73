/*
 * Sends the manifest's receivers their broadcasts and checks what each one does: the events it
 * posts, the alarms it arms, the activities and services it starts, and the settings it stores.
 * The test registers itself on the default EventBus, and onEvent collects every posted event in
 * order. ProgramTest removes that bus after each test, so each test starts with an empty bus.
 * setUp also resets the statics a fresh process would start with. send idles the main looper after
 * each broadcast, so every receiver has run before the test asserts.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import app.device.DeviceUtils;
import android.net.wifi.WifiManager;
import de.greenrobot.event.EventBus;
import org.robolectric.Robolectric;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsService;
import events.AdspaceExchangeEvent;
import events.HeartBeatEvent;
import events.MemoryCriticalEvent;
import events.ScreenShotExternalEvent;
import events.ScreenShotRequestEvent;
import events.WeatherRequest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import testing.ProgramTest;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogTree;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.LicenceService;
import uk.org.galrivio.xmds.XmdsConfig;

/** The manifest's receivers, sent their broadcasts as the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends ProgramTest {
	private Application app;
	/**
	 * Tests read events by index, so their order is the order they were posted.
	 */
	private final List<Object> posted = new ArrayList<>();

	@Before
	public void setUp() {
		this.app = RuntimeEnvironment.getApplication();
		// a fresh process, as at boot: the statics the earlier tests of this JVM left
		DeviceUtils.controller = null;
		XmdsConfig.configLoaded = false;
		XmdsConfig.serverAddress = "";
		Xibo.lastActivity = null;
		// Registration comes after ProgramTest cleared the previous bus, so this test subscribes
		// to a new default bus.
		EventBus.getDefault().register(this);
	}

	/**
	 * The EventBus used here finds subscriber methods named onEvent, and an Object parameter
	 * matches every event type.
	 */
	public void onEvent(Object event) {
		this.posted.add(event);
	}

	private void send(Intent intent) {
		this.app.sendBroadcast(intent);
		// The broadcast is only queued until the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(Class<?> receiver) {
		send(new Intent(this.app, receiver));
	}

	private AlarmManager alarms() {
		return (AlarmManager) this.app.getSystemService(Context.ALARM_SERVICE);
	}

	private String nextActivity() {
		// Each call removes one started activity from Robolectric's queue, so a second call sees
		// the next one or null.
		Intent next = shadowOf(this.app).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void bootCompletedStartsThePlayerAfterTheDelay() {
		PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("startOnBootDelay", "30").commit();
		ShadowAlarmManager.setAutoSchedule(true);

		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ScheduledAlarm alarm = shadowOf(alarms()).getScheduledAlarms().stream().filter(a -> StartPlayerReceiver.class.getName()
				.equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).findFirst().get();
		// The delay setting is a string of seconds: 30 becomes a trigger 30,000 ms after now, and
		// the paused clock keeps elapsedRealtime unchanged between scheduling and this check.
		assertEquals(SystemClock.elapsedRealtime() + 30_000, alarm.getTriggerAtMs());
		assertNull(nextActivity());

		// 31 seconds passes the 30-second trigger, so the auto-scheduled alarm starts Player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(Player.class.getName(), nextActivity());
	}

	@Test
	public void bootCompletedDoesNothingWhenStartOnBootIsOff() {
		PreferenceManager.getDefaultSharedPreferences(this.app).edit().putBoolean("startOnBoot", false).commit();

		send(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertTrue(shadowOf(alarms()).getScheduledAlarms().stream().noneMatch(a -> StartPlayerReceiver.class.getName()
				.equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
	}

	@Test
	public void packageReplacedRestartsThePlayer() {
		send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

		assertTrue(XmdsConfig.serverChanged);
		Intent started = shadowOf(this.app).getNextStartedActivity();
		assertEquals(Player.class.getName(), started.getComponent().getClassName());
		// The flags must match exactly, with no other flags set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
	}

	@Test
	public void configurePlayerTakesItsExtrasOnce() {
		Intent configure = new Intent(this.app, ConfigurePlayerReceiver.class).putExtra("cmsAddress", "http://127.0.0.1:9")
				.putExtra("cmsKey", "key").putExtra("hardwareKey", "hk").putExtra("licenceKey", "lk");
		send(configure);
		// The second broadcast changes the address, but the stored values stay those of the first.
		send(configure.putExtra("cmsAddress", "http://127.0.0.1:10"));

		assertEquals("http://127.0.0.1:9", XmdsConfig.serverAddress);
		assertEquals("key", XmdsConfig.serverKey);
		assertEquals("hk", XmdsConfig.hardwareKey);
		// The licenceKey extra is expected in the emailAddress preference.
		assertEquals("lk", PreferenceManager.getDefaultSharedPreferences(this.app).getString("emailAddress", null));
	}

	@Test
	public void startPlayerConfiguresAndStartsThePlayer() {
		send(new Intent(this.app, StartPlayerReceiver.class).putExtra("cmsAddress", "http://127.0.0.1:9").putExtra("cmsKey", "key"));

		assertEquals("http://127.0.0.1:9", XmdsConfig.serverAddress);
		assertEquals(Player.class.getName(), nextActivity());

		// Once the player is marked active, the receiver starts no second Player.
		Xibo.markActive();
		send(StartPlayerReceiver.class);
		assertNull(nextActivity());
	}

	@Test
	public void timedReceiversPostTheirEventsAndRearm() {
		// Marked active so the receivers treat the player as running.
		Xibo.markActive();
		send(HeartBeatReceiver.class);
		send(ScheduleChangeReceiver.class);
		send(ScreenShotReceiver.class);
		send(AdspaceExchangeReceiver.class);

		assertTrue(this.posted.get(0) instanceof HeartBeatEvent);
		// ScheduleChangeReceiver's event is expected to be a MemoryCriticalEvent.
		assertTrue(this.posted.get(1) instanceof MemoryCriticalEvent);
		assertTrue(this.posted.get(2) instanceof ScreenShotRequestEvent);
		assertTrue(this.posted.get(3) instanceof AdspaceExchangeEvent);
		List<ScheduledAlarm> armed = shadowOf(alarms()).getScheduledAlarms();
		// Only two of the four receivers re-arm, one after 300,000 ms and one after 86,400,000 ms,
		// in the order the shadow lists them.
		assertEquals(2, armed.size());
		assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000, armed.get(0).getTriggerAtMs());
		assertEquals(SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000, armed.get(1).getTriggerAtMs());
	}

	@Test
	public void licenceServiceIsStartedAndRearmed() {
		send(LicenceServiceReceiver.class);

		assertEquals(LicenceService.class.getName(), shadowOf(this.app).getNextStartedService().getComponent().getClassName());
		long delay = shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
		// The test accepts either a one-hour delay (3,600,000 ms) or a one-day delay (86,400,000
		// ms).
		assertTrue(delay == 60 * 60 * 1000L || delay == 24 * 60 * 60 * 1000L);
	}

	@Test
	public void externalScreenshotTakesOnlyImages() {
		// The text/plain share posts nothing; only the image/png one becomes an event.
		send(new Intent(this.app, ExternalScreenShotReceiver.class).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///a/b.txt")));
		send(new Intent(this.app, ExternalScreenShotReceiver.class).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///a/shot.png")));

		assertEquals(1, this.posted.size());
		// The event's path field holds the Uri's path, without the file scheme.
		assertEquals("/a/shot.png", ReflectionHelpers.getField(this.posted.get(0), "path"));
	}

	@Test
	public void networkChangeAsksForWeatherOnlyWhenConnected() {
		// Marks recent activity before the network changes.
		uk.org.galrivio.xmds.LicenceState.activityTime = new org.joda.time.LocalDateTime();
		send(new Intent(this.app, NetworkReceiver.class));
		assertTrue(this.posted.get(0) instanceof WeatherRequest);

		// With no active network, the second broadcast posts nothing, so the event count stays at
		// one.
		shadowOf((android.net.ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send(new Intent(this.app, NetworkReceiver.class));
		assertEquals(1, this.posted.size());
	}

	@Test
	public void tenFailedCmsConnectionsRestartWifi() {
		PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("serverAddress", "http://127.0.0.1:1")
				.putString("serverKey", "key").putString("hardwareKey", "hk").putBoolean("restartWifiOnConnectionFailure", true).commit();
		WifiManager wifi = (WifiManager) this.app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts off and there is no network, so the CMS at port 1 cannot be reached.
		wifi.setWifiEnabled(false);
		shadowOf((android.net.ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		// At a counter of 9, a failed cycle leaves Wi-Fi off; at 10, the next failed cycle turns
		// it back on.
		LicenceState.xmrCounter = 9;
		// handleIntent runs the cycle on the test thread, so Wi-Fi's state can be checked right
		// after.
		Robolectric.buildIntentService(XmdsService.class).create().handleIntent();
		assertFalse(wifi.isWifiEnabled());
		LicenceState.xmrCounter = 10;
		Robolectric.buildIntentService(XmdsService.class).create().handleIntent();
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void usbAttachedKnowsTheSerialAdaptersOfItsTables() {
		List<String> lines = new ArrayList<>();
		// The planted tree collects every logged message, so the receiver's log lines can be
		// counted.
		Log2.plant(new LogTree() {
			@Override
			public void log(String tag, int priority, String message) {
				lines.add(message);
			}
		});
		send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device(1027, 24577)));
		send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device(6790, 29987)));
		send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device(1, 2)));

		// Each attachment must log exactly one line: vendors 1027 and 6790 as supported, vendor 1
		// as unsupported.
		assertTrue(lines.stream().filter(l -> l.startsWith("onReceive: Supported USB Device attached: vendorId = 1027")).count() == 1);
		assertTrue(lines.stream().filter(l -> l.startsWith("onReceive: Supported USB Device attached: vendorId = 6790")).count() == 1);
		assertTrue(lines.stream().filter(l -> l.startsWith("onReceive: Unsupported USB Device attached: vendorId = 1")).count() == 1);
	}

	private static UsbDevice device(int vendorId, int productId) {
		// UsbDevice has no public constructor, so one is called by reflection; these argument
		// types must match the framework constructor of the SDK Robolectric runs, or the call
		// fails.
		return ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
				ClassParameter.from(int.class, vendorId), ClassParameter.from(int.class, productId), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "lab"),
				ClassParameter.from(String.class, "adapter"), ClassParameter.from(String.class, "1.0"),
				ClassParameter.from(android.hardware.usb.UsbConfiguration[].class, new android.hardware.usb.UsbConfiguration[0]),
				ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, new android.hardware.usb.IUsbSerialReader.Default()),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
	}
}
