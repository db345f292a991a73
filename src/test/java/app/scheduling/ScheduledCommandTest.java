package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import de.greenrobot.event.EventBus;
import events.ScheduleAlertEvent;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import testing.CmsPlayer;
import uk.org.galrivio.alarms.ScheduleChangeReceiver;

/**
 * The schedule's commands: one coming due runs its command (the CMS's "commands" setting) through
 * the command path; one more than a minute past is not run; a later one brings the schedule
 * check's alarm forward to its date; a check made while the first is still due does not run it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledCommandTest {
	/**
	 * The schedule's date format, without zone or fraction.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private CmsPlayer host;

	/**
	 * Only the "lab." actions of this test's commandStrings count, so other broadcasts the player
	 * makes are ignored.
	 */
	private List<String> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
			.map(Intent::getAction).filter(a -> a != null && a.startsWith("lab.")).collect(Collectors.toList());
	}

	private final AtomicInteger assessments = new AtomicInteger();

	/**
	 * Counts schedule checks. It is public so EventBus can find it.
	 */
	public void onEvent(ScheduleAlertEvent event) {
		assessments.incrementAndGet();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * The alarm whose PendingIntent targets ScheduleChangeReceiver, or null while none is set.
	 */
	private ShadowAlarmManager.ScheduledAlarm scheduleAlarm() {
		return alarms().getScheduledAlarms().stream()
			.filter(a -> a.operation != null && ScheduleChangeReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
			.findFirst().orElse(null);
	}

	@Test
	public void commandComingDueRuns() throws Exception {
		LocalDateTime now = LocalDateTime.now();
		String later = now.plusMinutes(3).format(DATE);
		// "due" falls 2 s ahead and "past" 2 minutes back, beyond the one-minute grace. "later"
		// falls 3 minutes ahead and has no commandString, so it only moves the alarm.
		host = new CmsPlayer("cycle", 0, Map.of(
			"commands.json", "[{\"code\":\"due\",\"commandString\":\"intent|broadcast|lab.DUE\",\"createAlertOn\":\"\"},"
				+ "{\"code\":\"past\",\"commandString\":\"intent|broadcast|lab.PAST\",\"createAlertOn\":\"\"}]",
			"schedule.xml", "<schedule><default file=\"1\"/>"
				+ "<command code=\"due\" date=\"" + now.plusSeconds(2).format(DATE) + "\"/>"
				+ "<command code=\"past\" date=\"" + now.minusMinutes(2).format(DATE) + "\"/>"
				+ "<command code=\"later\" date=\"" + later + "\"/></schedule>"), "1.xlf", "red.png");
		EventBus.getDefault().register(this);
		assertTrue(host.runUntil(() -> broadcasts().contains("lab.DUE")));
		// the schedule check alarm is set for the later command's date
		long laterMillis = LocalDateTime.parse(later, DATE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		assertTrue(host.runUntil(() -> scheduleAlarm() != null && scheduleAlarm().triggerAtTime == laterMillis));

		// the alarm's check, with the command still in its minute, does not run it again
		int before = assessments.get();
		alarms().fireAlarm(scheduleAlarm());
		assertTrue(host.runUntil(() -> assessments.get() > before));
		// List equality proves both that DUE was sent once and that PAST never was.
		assertEquals(List.of("lab.DUE"), broadcasts());
	}

	@After
	public void stop() {
		if (host != null) host.stop();
	}
}
