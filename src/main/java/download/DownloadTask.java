/*
 * requiresXmds picks the path. Required files that are neither resources nor widgets go to
 * FileManager.downloadFile. The rest are fetched as text through the XMDS client and written as
 * UTF-8 to fileName. A failure is logged through ErrorReporter2 rather than thrown. A task built
 * from a RequiredFile then clears isRequired and lowers FileManager's incomplete count under its
 * lock; when getPendingCount is no longer positive, it reports the inventory and posts a
 * MemoryCriticalEvent.
 */
package download;

import android.content.Context;

import com.google.common.io.Files;

import java.nio.charset.StandardCharsets;

import app.reporting.CmsReporter;
import app.scheduling.FileManager;
import app.stat.LogWriter;
import de.greenrobot.event.EventBus;
import events.MemoryCriticalEvent;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.RequiredFile;
import xmds.XmdsBase;

/**
 * Fetches one file outside the chunked GetFile path: a resource (GetResource) or widget data
 * (GetData) through XMDS, or any other required file over plain HTTP from its sourceUrl.
 */
public final class DownloadTask implements Runnable {
    public final Context context;
    public final RequiredFile requiredFile;
    public final int layoutId;
    public final String regionId;
    public final String mediaId;
    public final String fileName;
    public ErrorReporter2 errorReporter;

    public DownloadTask(Context context, RequiredFile requiredFile) {
        this.context = context;
        this.requiredFile = requiredFile;
        this.layoutId = requiredFile.layoutId;
        this.regionId = requiredFile.regionId;
        this.mediaId = requiredFile.mediaId;
        this.fileName = requiredFile.fileName;
    }

    /**
     * A resource for a widget that is playing, saved as fileName.
     */
    public DownloadTask(Context context, int layoutId, int regionId, String mediaId, String fileName) {
        this.context = context;
        this.requiredFile = null;
        this.layoutId = layoutId;
        // RequiredFile holds regionId as a string, so 7 becomes "7" here to match.
        this.regionId = "" + regionId;
        this.mediaId = mediaId;
        this.fileName = fileName;
    }

    /**
     * A task built from ids alone has no RequiredFile and always takes the XMDS path.
     */
    public final boolean requiresXmds() {
        return this.requiredFile == null || this.requiredFile.type.equalsIgnoreCase("resource") || this.requiredFile.isWidget();
    }

    @Override
    public final void run() {
        try {
            if (!requiresXmds()) {
                FileManager.downloadFile(this.context, this.requiredFile);
            } else {
                XmdsBase xmds = CmsReporter.getXmds(this.context);
                // Widgets are fetched as layout XML by widgetId; resources and id-built tasks use
                // the region, layout and media ids.
                String content = (this.requiredFile != null && this.requiredFile.isWidget())
                        ? xmds.getLayoutXml(this.requiredFile.widgetId)
                        : xmds.getResource(this.regionId, this.layoutId, this.mediaId);
                // A null or empty reply counts as a failure, so no empty file is written and
                // complete stays unset.
                if (content == null || content.isEmpty()) {
                    throw new Exception("Empty response from web service for " + this.fileName);
                }
                Files.write(content.getBytes(StandardCharsets.UTF_8), FileManager.getFile(this.context, this.fileName));
                if (this.requiredFile != null) {
                    this.requiredFile.complete = true;
                }
            }
        } catch (Exception e) {
            ErrorReporter2.dispatchLog(new LogWriter(this.context, 2, "XFA:DownloadTask", e.getMessage()), true);
        }

        // Only files of the required files list take part in the pending count.
        if (this.requiredFile != null) {
            this.requiredFile.isRequired = false;
            // The decrement also runs after a failure, so the count falls once for each finished
            // task, whatever its outcome.
            synchronized (FileManager.lock) { FileManager.incompleteCount--; }
            if (FileManager.getPendingCount() > 0) {
                // Other downloads are still pending, so the final report is left to a later task.
                return;
            }
            FileManager.reportInventory(this.context);
            EventBus.getDefault().post(new MemoryCriticalEvent());
        }
    }
}
