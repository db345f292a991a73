/*
 * Tests how the player handles a CMS that refuses it: a wrong server key, a forced HTTP 500 fault,
 * and a 429 answer. Each test configures the player against a CMS started with key "KEY", triggers
 * a call either through NetworkRoamComponent or a full collect cycle, then checks LicenceState and
 * what the CMS recorded. XmdsBase.retryAfter is static state shared by every test, so it is
 * cleared after each one.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.scheduling.FileManager;
import cmsstub.Cms;
import java.nio.file.Files;
import java.nio.file.Path;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.org.galrivio.xmds.CollectCycleTest;
import uk.org.galrivio.xmds.LicenceState;
import xmds.XmdsBase;

/** What the CMS refuses: a wrong CMS key, a SOAP fault, a 429 with Retry-After. */
@RunWith(RobolectricTestRunner.class)
public class CmsRefusalTest extends testing.ProgramTest {
	private Cms cms;
	private Application app;

	@Before
	public void startCms() throws Exception {
		// Started before each test with an empty port argument of 0; the tests reach it only
		// through cms.url().
		cms = Cms.start(0, CollectCycleTest.content(), Files.createTempDirectory("cmsout"), "KEY");
		app = RuntimeEnvironment.getApplication();
		// XMR is switched off so the refusals come only from the XMDS calls under test.
		LicenceState.setXmrActive(false);
	}

	@After
	public void stopCms() {
		// Static and set by the 429 test; without this reset a later test would still be inside
		// the back-off.
		XmdsBase.retryAfter = null;
		cms.stop();
	}

	@Test
	public void wrongCmsKeyIsRefused() {
		CollectCycleTest.configure(app, cms.url(), "WRONG");
		// Called for its side effect: the assertions below depend on this call having contacted
		// the CMS.
		new NetworkRoamComponent(app).getBackoffRemaining();

		assertTrue(LicenceState.lastError.contains("Server key"));
		assertFalse(LicenceState.isRegistered());
		// A refused key must leave no display record for hardware key HW1 on the CMS.
		assertNull(cms.display("HW1"));
	}

	@Test
	public void soapFaultIsTheRegisterError() {
		CollectCycleTest.configure(app, cms.url(), "KEY");
		cms.forcedStatus = 500;
		new NetworkRoamComponent(app).getBackoffRemaining();

		// The fault's message from the CMS becomes the player's last error verbatim.
		assertEquals("Forced fault", LicenceState.lastError);
		assertFalse(LicenceState.isRegistered());
	}

	@Test
	public void tooManyRequestsBacksOffTheCycle() throws Exception {
		CollectCycleTest.configure(app, cms.url(), "KEY");
		cms.forcedStatus = 429;
		CollectCycleTest.runCycle();
		// The 429's Retry-After put the next allowed call more than 50 s past now.
		assertTrue(XmdsBase.retryAfter.isAfter(new LocalDateTime().plusSeconds(50)));

		cms.forcedStatus = 0;
		// Still inside the back-off, so this second cycle sends nothing: no display registers and
		// no schedule is saved.
		CollectCycleTest.runCycle();
		assertNull(cms.display("HW1"));
		assertFalse(FileManager.getFile(app, "schedule.xml").exists());
	}
}
