/*
 * Plays an HTML package. initialize keeps the package file's uri and rewrites the uri option to a
 * local-server URL inside the package folder. prepare unzips the package on a background thread
 * when that folder does not exist yet. A start that arrives during extraction only sets
 * startPending; extract clears extracting when done and, if a start is pending, runs completeTask
 * on the UI thread. If extraction fails, the player is marked not ready, so a later start throws.
 */
package player.video;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.scheduling.FileManager;
import app.tasks.ExpiryTask;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsConfig;

public final class PackagedHtmlMedia extends TimedPlayer  {
    public String uri; public Thread extractThread; public boolean extracting; public boolean startPending; public Runnable extractTask; public ExpiryTask completeTask;

    @Override
    public final void start(final int elapsedMillis) throws Exception {
        if (this.extracting) {
            this.startPending = true;
            return;
        }
        if (!this.isReady()) {
            throw new Exception("Problem loading Package HTML");
        }
        // 0 is passed, so any elapsed time is dropped and the full duration plays.
        super.start(0);
    }

    @Override
    public final boolean isPlayable() {
        return this.isReady() && FileManager.getInstance(this.player).isFileValid(this.player, this.uri) && super.isPlayable();
    }

    @Override
    public final void initialize() {
        super.initialize();
        this.mWebViewTransparent = false;
        this.cacheEnabled = true;
        // The package file's uri is saved before the option is overwritten, because extract and
        // isPlayable need the file, not the URL.
        this.uri = this.options.getOption("uri");
        final String nominatedFile = this.options.getOptionOr("nominatedFile", "index.html");
        Log2.tag("XFA:PackagedHtml").verbose("initialize: %s, Nominated file is: %s", this.describe(), nominatedFile);
        try {
            // Example: fileId 12 and nominated file "my%20page.html" give the local server URL
            // followed by "package_12/my page.html". Without a fileId, mediaId is used.
            this.options.setOption("uri", XmdsConfig.getLocalServerUrl() + "package_" + this.options.getOptionOr("fileId", this.mediaId) + "/" + URLDecoder.decode(nominatedFile, "UTF-8"));
        }
        catch (UnsupportedEncodingException ex) {
            Log2.tag("XFA:PackagedHtml").error("Unsupported encoding of nominated file. %s", nominatedFile);
        }
        this.setReady(true);
    }

    @Override
    public final void prepare() {
        super.prepare();
        this.startPending = false;
        this.extracting = false;
        // The existing folder works as a cache: a package unzipped earlier is not extracted again.
        if (!new File(FileManager.getStorageRoot(this.player.getApplicationContext()) + File.separator + "package_" + this.options.getOptionOr("fileId", this.mediaId)).exists()) {
            this.extracting = true;
            this.extractThread = new Thread(this.extractTask, "ExtractPackage" + this.mediaId);
            this.extractThread.setName("ExtractPackage" + this.mediaId);
            this.extractThread.start();
        }
    }

    /**
     * Unpacks the package file into its directory, then plays it if a start came in meanwhile.
     */
    public final void extract() {
        final File folder = new File(FileManager.getStorageRoot(this.player.getApplicationContext()) + File.separator + "package_" + this.options.getOptionOr("fileId", this.mediaId));
        try {
            FileManager.unzip(FileManager.getFile(this.player, this.uri), folder);
        } catch (IOException ex) {
            Log2.tag("XFA:PackagedHtml").error("extract: %s, unable to extract package. %s", this.describe(), ex.getMessage());
            this.setReady(false);
        }
        this.extracting = false;
        if (this.startPending && this.player != null) {
            this.player.runOnUiThread(this.completeTask);
        }
    }
}
