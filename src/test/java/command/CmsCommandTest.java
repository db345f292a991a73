/*
 * Runs CMS command strings through ShellProcess and checks their effects on the Robolectric host:
 * broadcasts and activity starts for intent commands, Wi-Fi networks and a root-shell certificate
 * install for wifi commands. run wraps a string in a Command with a fixed code. Each command is
 * pipe-separated, with the kind first. Files are placed in the application's files directory,
 * where the player looks for them.
 */
package command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import app.command.PlatformCommand;
import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.ProgramTest;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.xmds.XmdsConfig;

/** The CMS's commands as the player runs them (a command code's string, through ShellProcess). */
@RunWith(RobolectricTestRunner.class)
public class CmsCommandTest extends ProgramTest {
	private Application app;

	@Before
	public void setUp() {
		this.app = RuntimeEnvironment.getApplication();
		// Keeps the player off external storage for these tests.
		XmdsConfig.externalStorage = false;
	}

	private void run(String commandString) {
		Command command = new Command(commandString);
		command.code = "test";
		new ShellProcess(this.app, 1, command).run();
	}

	@Test
	public void intentCommandSendsTheBroadcastWithItsExtras() {
		// Fields: kind, broadcast or activity, action, and a JSON array of typed extras, here a
		// string, an int, a boolean and an int array.
		run("intent|broadcast|lab.ACTION_TEST|[{\"type\":\"string\",\"name\":\"s\",\"value\":\"v\"},"
				+ "{\"type\":\"int\",\"name\":\"i\",\"value\":7},{\"type\":\"bool\",\"name\":\"b\",\"value\":true},"
				+ "{\"type\":\"intArray\",\"name\":\"a\",\"value\":[1,2]}]");
		run("intent|activity|lab.ACTION_SHOW");

		Intent sent = shadowOf(this.app).getBroadcastIntents().get(0);
		assertEquals("lab.ACTION_TEST", sent.getAction());
		assertEquals("v", sent.getStringExtra("s"));
		assertEquals(7, sent.getIntExtra("i", 0));
		assertTrue(sent.getBooleanExtra("b", false));
		assertEquals(2, sent.getIntArrayExtra("a")[1]);
		Intent started = shadowOf(this.app).getNextStartedActivity();
		assertEquals("lab.ACTION_SHOW", started.getAction());
		// Exactly FLAG_ACTIVITY_NEW_TASK, needed to start an activity from the application
		// context.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}

	@Test
	public void malformedIntentCommandIsRefused() {
		PlatformCommand command = new PlatformCommand(0);
		command.context = this.app;
		try {
			// With only two fields, executing directly throws; the same string through
			// ShellProcess below sends no broadcast.
			command.execute(new Command("intent|broadcast"));
			throw new AssertionError("no exception");
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Malformed intent command"));
		}
		run("intent|broadcast");
		assertTrue(shadowOf(this.app).getBroadcastIntents().isEmpty());
	}

	/** The certificate types the code compares are hidden strings: a named type finds none, an empty one the latest numbered file with no extension. */
	@Test
	public void wifiCommandAddsTheEnterpriseNetworkFromTheLatestCertificate() throws Exception {
		File library = this.app.getFilesDir();
		try (InputStream in = getClass().getResourceAsStream("/command/12.p12")) {
			// Certificate file named 12; the one-byte file named 3 is an older numbered file, so
			// 12 is the latest.
			Files.copy(in, new File(library, "12").toPath());
		}
		Files.write(new File(library, "3").toPath(), new byte[] {0});
		WifiManager wifi = (WifiManager) this.app.getSystemService(Context.WIFI_SERVICE);

		// Fields: SSID, certificate type, identity, password and domain; the named type and the
		// wrong password both add no network.
		run("wifi|Office|p12|player|secret|corp.example");
		run("wifi|Office||player|wrong");
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		// An empty type with the right password uses file 12 and adds the network.
		run("wifi|Office||player|secret|corp.example");

		List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
		// WifiConfiguration stores the SSID in double quotes.
		assertEquals("\"Office\"", networks.get(0).SSID);
		assertEquals("player", networks.get(0).enterpriseConfig.getIdentity());
		assertEquals("corp.example", networks.get(0).enterpriseConfig.getDomainSuffixMatch());
	}

	@Test
	public void wifiCommandSavesTheChainsRootThroughTheRootShell() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/command/chain.p12")) {
			// Stored as file 20, a chain whose root certificate the command saves.
			Files.copy(in, new File(this.app.getFilesDir(), "20").toPath());
		}
		// the code starts "su" by name: the stand-in must come first on the PATH (pom.xml), never the host's
		assertTrue(System.getenv("PATH").split(":")[0].endsWith("stubs/hosts/sushell"));
		File root = new File("target/su-root");
		File log = new File(root, "su.log");
		log.delete();

		// A name that climbs out of the folder with ".." runs nothing in the root shell, so no log
		// appears.
		run("wifi|Office||player|secret||1|../lab-root.pem");
		assertFalse(log.exists());
		run("wifi|Office||player|secret||1|lab-root.pem");

		// The file goes to external storage in PEM form; the decoded body must be the root named
		// lab-root.
		String pem = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "lab-root.pem").toPath()));
		assertTrue(pem.endsWith("-----END CERTIFICATE-----"));
		byte[] der = Base64.getMimeDecoder().decode(pem.replace("-----END CERTIFICATE-----", ""));
		X509Certificate saved = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		assertEquals("CN=lab-root", saved.getSubjectX500Principal().getName());
		List<String> lines = Files.readAllLines(log.toPath());
		// The stub shell logs each line it runs: the folder is created first and the saved file
		// made readable by all later.
		assertEquals("mkdir -p /data/misc/user/0/cacerts-added", lines.get(0));
		assertEquals("chmod 644 '/data/misc/user/0/cacerts-added/lab-root.pem'", lines.get(5));
		assertTrue(new File(root, "data/misc/user/0/cacerts-added").isDirectory());
		assertEquals("\"Office\"", ((WifiManager) this.app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().get(0).SSID);
	}
}
