package app.crashreport;

import b5.m_2;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

import org.acra.ErrorReporter;

import app.reporting.b_2;
import app.reporting.c_2;
import app.reporting.d;

/**
 * Decides whether this code runs in the separate crash-reporting process, whose command line ends
 * with ":acra"; the reporter field is a dynamic proxy over ErrorReporter.
 */
public abstract class AcraProcess {
	public static ErrorReporter reporter = (ErrorReporter) Proxy.newProxyInstance(d.class.getClassLoader(), new Class[]{ErrorReporter.class}, new c_2());

	public static final boolean isAcraProcess() {
		String line = null;

		try {
			// trim() drops leading and trailing characters up to ' '
			line = new b_2(new File("/proc/self/cmdline")).a().trim();
		} catch (IOException e) {}

		// A missing or unreadable cmdline leaves line null, so the check falls back to false
		// rather than throwing.
		return (line != null) && m_2.x(line, ":acra");
	}
}
