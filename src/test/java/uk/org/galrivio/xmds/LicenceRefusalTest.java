/*
 * Checks that two licence checks, each refused by the licence server, leave the player on trial.
 * The CMS path /android_licence.php is routed to the refusing handler. The first check is
 * triggered by a LicenceCheckEvent, the second by running LicenceService directly. After each one
 * the test waits for one more licence NotifyStatus. It then asserts that both report Trial with 14
 * days left and that checkLicence returns false.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import de.greenrobot.event.EventBus;
import events.LicenceCheckEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import licencestub.Licence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.CmsPlayer;

/**
 * The licence checks of a configured player on trial (a CMS push's, then the alarm's): each asks the
 * licence service at the CMS's address, which refuses, and the CMS is told the player is on trial.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceRefusalTest {
	@Test
	public void checksOfAConfiguredPlayerLeaveItOnTrial() throws Exception {
		// Stored before the player is built; it must come back as the email parameter of the first
		// licence request.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("emailAddress", "ABC-123").commit();
		CmsPlayer player = new CmsPlayer("cms", "1.xlf");
		Licence licence = Licence.start(0);
		player.cms.serve("/android_licence.php", licence::refuse);
		try {
			EventBus.getDefault().post(new LicenceCheckEvent());
			assertTrue(player.runUntil(() -> results(player).size() == 1));
			assertEquals("ABC-123", licence.requests.get(0).get("email"));

			Robolectric.buildService(LicenceService.class).create().get().onHandleIntent(new Intent());
			assertTrue(player.runUntil(() -> results(player).size() == 2));
			// Exactly one licence request per check, with no retries.
			assertEquals(2, licence.requests.size());
			for (String result : results(player)) {
				assertTrue(result, result.contains("\"licenceResult\":\"Trial\"") && result.contains("\"trialDaysRemaining\":14"));
			}
			assertFalse(LicenceState.checkLicence(player.player, false));
		} finally {
			// Stopped first in finally so the player never outlives the licence server it calls.
			licence.stop();
			player.stop();
		}
	}

	/** The licence results the CMS was sent (NotifyStatus). */
	private static List<String> results(CmsPlayer player) {
		try (Stream<Path> files = Files.walk(player.out)) {
			// Keeps only NotifyStatus files that mention licenceResult, so other status reports do
			// not count. Checked read failures are rethrown unchecked because the lambda cannot
			// throw them.
			return files.filter(f -> f.getFileName().toString().endsWith("-NotifyStatus.json")).map(f -> {
				try {
					return Files.readString(f);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}).filter(status -> status.contains("licenceResult")).collect(Collectors.toList());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
