package webserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/**
 * The player's local web server: answers "/status" for the heartbeat probe and serves the files
 * of the library (root directories) to the widgets that load them over http://localhost.
 */
public final class WebServer extends NanoHTTPD {
	public List<File> rootDirs;

	public WebServer(String hostname, int port) {
		super(hostname, port);
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		// This is answered before any lookup, so a file named status in a root is never served.
		if (uri.equals("/status"))
			return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");

		// Roots are tried in order, and the first one holding the file wins.
		for (File root : this.rootDirs) {
			File file = new File(root, uri);
			// Comparing canonical paths rejects a uri that climbs out of root, for example with
			// "..".
			if (file.isFile() && isInside(root, file)) {
				try {
					return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), new FileInputStream(file), file.length());
				} catch (IOException e) {
					return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
				}
			}
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
	}

	private static boolean isInside(File root, File file) {
		try {
			String rootPath = root.getCanonicalPath();
			// The trailing separator keeps a root of /data/lib from matching /data/library.
			if (!rootPath.endsWith(File.separator))
				rootPath += File.separator;
			return file.getCanonicalPath().startsWith(rootPath);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
}
