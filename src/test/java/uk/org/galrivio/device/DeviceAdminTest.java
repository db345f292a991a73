package uk.org.galrivio.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import app.command.ShellResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.ProgramTest;

/**
 * The root shell: on a host with no su in the device's binary paths and without the system uid, a
 * device owner runs its commands in sh (the test machine's /bin/sh stands in for the device's); anyone
 * else is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest extends ProgramTest {
	private Application app;

	@Before
	public void setUp() {
		this.app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void deviceOwnerRunsCommandsInTheShell() {
		DevicePolicyManager dpm = (DevicePolicyManager) this.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Only a device owner may run commands when no su is found, so the application's own admin
		// component is made the owner.
		shadowOf(dpm).setDeviceOwner(DeviceAdmin.getComponentName(this.app));

		// Both streams land in one list, stdout first: 42 from the shell arithmetic 6*7, then oops
		// from stderr.
		ShellResult done = DeviceAdmin.runShell(this.app, "echo $((6*7)); echo oops >&2");
		ShellResult failed = DeviceAdmin.runShell(this.app, "exit 3");

		assertTrue(done.success);
		assertEquals("[42, oops]", done.output.toString());
		// A failing command still runs and reports the shell's own exit code, here 3.
		assertFalse(failed.success);
		assertEquals(3, failed.exitCode);
	}

	@Test
	public void withoutRootOrOwnershipNothingRuns() {
		// With no owner set and no su, the call is refused before anything runs: exit code -1 and
		// no output.
		ShellResult result = DeviceAdmin.runShell(this.app, "echo ran");

		assertFalse(result.success);
		assertEquals(-1, result.exitCode);
		assertTrue(result.output.isEmpty());
	}
}
