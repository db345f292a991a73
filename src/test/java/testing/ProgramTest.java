package testing;

import de.greenrobot.event.EventBus;
import java.lang.reflect.Field;
import org.junit.After;

/**
 * Base of the test classes with several tests: the program's Application installs the default bus
 * once per process, as on a device, and Robolectric creates the Application again for each test.
 */
public abstract class ProgramTest {
	@After
	public void removeDefaultBus() throws Exception {
		// Clears EventBus's static default instance so the next test's Application can install its
		// bus again.
		Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
	}
}
