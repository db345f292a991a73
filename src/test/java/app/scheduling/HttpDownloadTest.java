package app.scheduling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import cmsstub.Cms;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.org.galrivio.xmds.CollectCycleTest;

/** Media over HTTP from their sourceUrl: a partial file is resumed by a Range request, a wrong one fails the MD5 check and is fetched again. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {
	@Test
	public void partialFilesResumeAndWrongBytesAreFetchedAgain() throws Exception {
		Path content = CollectCycleTest.content(), out = Files.createTempDirectory("cmsout");
		Cms cms = Cms.start(0, content, out, "KEY");
		try {
			Application app = RuntimeEnvironment.getApplication();
			CollectCycleTest.configure(app, cms.url(), "KEY");
			byte[] a = Files.readAllBytes(content.resolve("a.png")), b = Files.readAllBytes(content.resolve("b.png"));
			Files.write(FileManager.getFile(app, "a.png").toPath(), Arrays.copyOf(a, 500_000));
			// The increment wraps within a byte, so 127 becomes -128: the first byte differs from
			// the source whatever its value.
			byte[] wrong = Arrays.copyOf(b, 1000);
			wrong[0]++;
			Files.write(FileManager.getFile(app, "b.png").toPath(), wrong);

			CollectCycleTest.runCycle();
			assertArrayEquals(a, Files.readAllBytes(FileManager.getFile(app, "a.png").toPath()));
			// After one cycle b.png only has to differ from the source; the exact match is
			// required after the second.
			assertFalse(Arrays.equals(b, Files.readAllBytes(FileManager.getFile(app, "b.png").toPath())));

			CollectCycleTest.runCycle();
			assertArrayEquals(b, Files.readAllBytes(FileManager.getFile(app, "b.png").toPath()));
		} finally {
			cms.stop();
		}
	}
}
