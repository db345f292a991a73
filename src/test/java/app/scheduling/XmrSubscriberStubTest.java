/*
 * setUp builds a Player activity, wraps a DisplayManager for it in an XmrSubscriberStub and
 * registers Handlers, which turns each event it receives into a string in seen. action stamps a
 * creation time and ttl into a JSON message, clears seen, feeds the message to
 * readAndActionMessage and returns what was recorded. The first test maps each action to its
 * event. The second shows that heartbeats, errors, expired and unreadable messages post none.
 */
package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import de.greenrobot.event.EventBus;
import events.CleanupEvent;
import events.CommandActionEvent;
import events.LayoutAction;
import events.LicenceCheckEvent;
import events.PurgeAllEvent;
import events.RevertToScheduleEvent;
import events.ScheduleUpdateEvent;
import events.ScreenShotRequestEvent;
import events.StatusDialogEvent;
import events.WeatherRequest;
import events.WebHookTriggerActionEvent;
import events.WidgetDataUpdateEvent;
import java.util.ArrayList;
import java.util.List;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testing.ProgramTest;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmr.XmrMessage;

/** What the player does with each XMR message: the event of DisplayManager's handler per action, and the messages it drops. */
@RunWith(RobolectricTestRunner.class)
public class XmrSubscriberStubTest extends ProgramTest {
	/**
	 * Written by Handlers and cleared before each action, so each result holds only one message's
	 * events, in the order they were posted.
	 */
	private final List<String> seen = new ArrayList<>();
	private XmrSubscriberStub stub;

	/** Subscribes to the event classes that DisplayManager's handlers take. */
	public class Handlers {
		public void onEvent(WeatherRequest e) { seen.add("xmds run"); }
		public void onEvent(WidgetDataUpdateEvent e) { seen.add("widget " + e.key + " force " + e.force); }
		public void onEvent(ScheduleUpdateEvent e) { seen.add("schedule update"); }
		public void onEvent(StatusDialogEvent e) { seen.add("status"); }
		public void onEvent(ScreenShotRequestEvent e) { seen.add("screenshot"); }
		/**
		 * Records every LayoutAction field, so the asserted strings check the change mode, the id,
		 * the duration, the download flag and the overlay flag.
		 */
		public void onEvent(LayoutAction e) { seen.add("layout " + e.changeMode + " " + e.layoutId + " " + e.duration + " " + e.downloadRequired + " overlay " + e.isOverlay); }
		public void onEvent(RevertToScheduleEvent e) { seen.add("revert"); }
		public void onEvent(CommandActionEvent e) { seen.add("command " + e.commandCode); }
		public void onEvent(CleanupEvent e) { seen.add("clear stats and logs"); }
		public void onEvent(LicenceCheckEvent e) { seen.add("licence check"); }
		public void onEvent(WebHookTriggerActionEvent e) { seen.add("webhook " + e.triggerCode); }
		public void onEvent(PurgeAllEvent e) { seen.add("purge"); }
	}

	@Before
	public void setUp() {
		// A Player activity set up through Robolectric provides the DisplayManager the stub passes
		// actions to.
		Player player = Robolectric.buildActivity(Player.class).setup().get();
		this.stub = new XmrSubscriberStub(new DisplayManager(player));
		EventBus.getDefault().register(new Handlers());
	}

	/**
	 * ageSeconds sets how long ago the message was made, against its ttl in seconds. The replace
	 * puts createdDt and ttl after each opening brace.
	 */
	private List<String> action(String json, int ageSeconds, int ttl) {
		String created = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").print(new DateTime().minusSeconds(ageSeconds));
		String message = json.replace("{", "{\"createdDt\":\"" + created + "\",\"ttl\":" + ttl + ",");
		this.seen.clear();
		// The stub is called directly, with false as the first argument, the same as the heartbeat
		// message below.
		this.stub.readAndActionMessage(new XmrMessage(false, "channel", "NA", message));
		return new ArrayList<>(this.seen);
	}

	@Test
	public void eachActionReachesItsHandler() throws Exception {
		// A collectNow arrives as a WeatherRequest event, recorded as "xmds run".
		assertEquals(List.of("xmds run"), action("{\"action\":\"collectNow\"}", 0, 60));
		assertEquals(List.of("widget 7 force true"), action("{\"action\":\"dataUpdate\",\"widgetId\":7}", 0, 60));
		// A criteria update is answered with a schedule update event.
		assertEquals(List.of("schedule update"), action("{\"action\":\"criteriaUpdate\",\"criteriaUpdates\":[{\"metric\":\"m\",\"ttl\":60,\"value\":\"v\"}]}", 0, 60));
		CriteriaManager.getInstance().getExpiry("m");
		assertEquals(List.of("status"), action("{\"action\":\"status\"}", 0, 60));
		// A screenShot request posts the screenshot event and then a status event, in that order.
		assertEquals(List.of("screenshot", "status"), action("{\"action\":\"screenShot\"}", 0, 60));
		assertEquals(List.of("layout replace 5 30 true overlay false"),
			action("{\"action\":\"changeLayout\",\"layoutId\":5,\"duration\":30,\"downloadRequired\":true,\"changeMode\":\"replace\"}", 0, 60));
		// overlayLayout gives no changeMode, and the event carries "queue" with isOverlay true.
		assertEquals(List.of("layout queue 6 20 false overlay true"),
			action("{\"action\":\"overlayLayout\",\"layoutId\":6,\"duration\":20,\"downloadRequired\":false}", 0, 60));
		assertEquals(List.of("revert"), action("{\"action\":\"revertToSchedule\"}", 0, 60));
		assertEquals(List.of("command reboot"), action("{\"action\":\"commandAction\",\"commandCode\":\"reboot\"}", 0, 60));
		assertEquals(List.of("clear stats and logs"), action("{\"action\":\"clearStatsAndLogs\"}", 0, 60));
		assertEquals(List.of("licence check"), action("{\"action\":\"licenceCheck\"}", 0, 60));
		assertEquals(List.of("webhook t1"), action("{\"action\":\"triggerWebhook\",\"triggerCode\":\"t1\"}", 0, 60));
		assertEquals(List.of("purge"), action("{\"action\":\"purgeAll\"}", 0, 60));
	}

	@Test
	public void heartbeatsErrorsExpiredAndUnreadableMessagesAreNotActioned() {
		DateTime before = new DateTime().minusMinutes(20);
		Xibo.lastHeartbeat = before;
		// A message on channel "H" refreshes lastHeartbeat and posts no handled event.
		this.stub.readAndActionMessage(new XmrMessage(false, "H", "", ""));
		assertNotEquals(before, Xibo.lastHeartbeat);
		// An error message, with true as the first argument, is not actioned.
		this.stub.readAndActionMessage(new XmrMessage(true, "", "", "XMR subscriber error"));
		assertEquals(List.of(), this.seen);

		// At 120 s old with a 60 s ttl the message has expired and is dropped; at 30 s old it is
		// still actioned.
		assertEquals(List.of(), action("{\"action\":\"collectNow\"}", 120, 60));
		assertEquals(List.of("xmds run"), action("{\"action\":\"collectNow\"}", 30, 60));
		this.seen.clear();
		// A key and body the stub cannot read produce no event.
		this.stub.readAndActionMessage(new XmrMessage(false, "channel", "bm90IGEga2V5", "bm90IGEgbWVzc2FnZQ=="));
		assertEquals(List.of(), this.seen);
	}
}
