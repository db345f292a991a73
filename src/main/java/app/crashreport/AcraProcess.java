/*
 * Checks whether the current process is the crash-reporting one by reading this process's command
 * line from /proc, and holds an error reporter made by StubCreator in a static field.
 */
package app.crashreport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

import org.acra.ErrorReporter;

import org.acra.util.StreamReader;
import org.acra.util.StubCreator;

public abstract class AcraProcess {
	public static ErrorReporter reporter = StubCreator.INSTANCE.createErrorReporterStub();

	public static final boolean isAcraProcess() {
		String line = null;

		try {
			// trim() drops leading and trailing characters up to ' '
			line = new StreamReader(new File("/proc/self/cmdline")).read().trim();
		} catch (IOException e) {}

		// If the read fails, line stays null and the result is false; otherwise the command line
		// must end with ":acra".
		return (line != null) && line.endsWith(":acra");
	}
}
