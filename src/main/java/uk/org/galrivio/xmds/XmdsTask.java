/*
 * A Runnable whose work depends on taskType: 0 downloads a required file in chunks, checks its MD5
 * and updates the file inventory; 1 compresses a bitmap to JPEG, optionally scaled, and passes the
 * bytes to xmdsBase; 2 sends a JSON status string; any other type runs a callable and posts its
 * result to a Handler. The three untyped fields change meaning with the type: context is a Context
 * or, in the default case, a ResultCallable; payload is a RequiredFile, Bitmap, String or Handler;
 * lock is an ErrorReporter2 whose monitor is briefly acquired before work, or the ResultHost in
 * the default case. Callers must fill whichever fields the chosen type casts before run is called.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import app.reporting.CmsReporter;
import app.scheduling.FileManager;
import app.stat.LogWriter;
import de.greenrobot.event.EventBus;
import bus.ResultPoster;
import callback.ResultCallable;
import callback.ResultHost;
import events.LayoutEvent;
import events.MemoryCriticalEvent;
import uk.org.galrivio.log.Log2;
import xmds.XmdsBase;
import xmds.XmdsFaultException;

public final class XmdsTask implements Runnable {

    public Object context;
    public Object lock;
    public Object payload;

    /**
     * Fixed at construction; picks the branch taken in run.
     */
    public final int taskType;

    /**
     * Leaves context, lock and payload null, so the caller must assign the ones its type needs.
     */
    public XmdsTask(int type) {
        this.taskType = type;
    }

    /**
     * No constructor sets lock; the caller assigns it before run.
     */
    public XmdsTask(Context context, Object payload, int type) {
        this.taskType = type;
        this.context = context;
        this.payload = payload;
    }

    /**
     * Type 2 task whose JSON is turned into a string at construction time.
     */
    public XmdsTask(Context context, JSONObject jsonObject) {
        this.taskType = 2;
        this.context = context;
        this.payload = jsonObject.toString();
    }

    /**
     * Builds a type 2 payload holding the given key and status plus the package and application
     * names. If building fails, payload stays null and run does nothing for this task.
     */
    public XmdsTask(Context context, String requestMethod, String status) {
        this.taskType = 2;
        this.context = context;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(requestMethod, status);
            jsonObject.put("packageName", LicenceState.getPackageName(context));
            jsonObject.put("applicationName", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            this.payload = jsonObject.toString();
        } catch (Exception e) {
            ErrorReporter2.dispatchLog(new LogWriter(context, 2, "XFA:StatusUpdateDispatch", e.getMessage()), true);
        }
    }

    /**
     * Moves the request window forward after each chunk; setting complete to true is what
     * ends the download loop in run().
     */
    public void advanceChunk() {
        // Works on the RequiredFile held in payload; partialSize is the offset of the next request
        // and maxLength its size.
        RequiredFile requiredFile = (RequiredFile) payload;
        // A layout is fetched in a single request, so one chunk completes it.
        if (requiredFile.type.equals("layout")) {
            requiredFile.complete = true;
        } else {
            // Example: expectedSize 2500 with maxLength 1000. Offset 1000 leaves 1500, so the
            // length stays; offset 2000 leaves 500, so maxLength becomes 500; offset 2500 is not
            // below the size, so complete is set.
            requiredFile.partialSize += requiredFile.maxLength;
            if (requiredFile.expectedSize > requiredFile.partialSize) {
                long remaining = requiredFile.expectedSize - requiredFile.partialSize;
                if (remaining < requiredFile.maxLength) {
                    requiredFile.maxLength = remaining;
                }
            } else {
                requiredFile.complete = true;
            }
        }
    }

    /**
     * Fetches the bytes from partialSize for maxLength and appends them to the local file for this
     * RequiredFile.
     */
    public void downloadChunk() throws Exception {
        XmdsBase xmdsBase = CmsReporter.getXmdsBase((Context) context);
        byte[] fileContent;
        RequiredFile requiredFile = (RequiredFile) payload;
        // Dependencies are fetched by checksumType and alternateName through downloadFile; other
        // types use downloadChunk.
        if (requiredFile.type.equalsIgnoreCase("dependency")) {
            // Layout Dependency
            fileContent = xmdsBase.downloadFile(requiredFile.checksumType, requiredFile.alternateName, requiredFile.partialSize, requiredFile.maxLength);
        } else {
            // All other file types.
            fileContent = xmdsBase.downloadChunk(
                    (xmdsBase.getVersion() == 3) ? requiredFile.fileName : (new StringBuilder()).append(requiredFile.alternateName).append("").toString(),
                    requiredFile.type,
                    requiredFile.partialSize,
                    requiredFile.maxLength
            );
        }
        // An empty chunk aborts the download in run instead of moving the window past bytes that
        // never arrived.
        if (fileContent.length == 0) {
            throw new Exception("Empty response from web service");
        }
        File partFile = FileManager.getFile((Context) context, requiredFile.fileName);
        // Opened in append mode, so each chunk is added after the bytes already in the file.
        try (FileOutputStream fileStream = new FileOutputStream(partFile, true)) {
            fileStream.write(fileContent);
        } catch (Exception e) {
            try {
                // After a write failure the partial file is deleted where possible, and the
                // original exception is rethrown to run.
                if (partFile.exists() && !partFile.delete()) {
                    Log2.tag("XFA:GetFile").warn("downloadChunk: failed to delete partial file %s after write error", partFile.getAbsolutePath());
                }
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    @Override
    public final void run() {

        switch (taskType) {

            case 0: {
                Thread.currentThread();
                // Wait until the lock is free.
                synchronized ((ErrorReporter2) lock) {}

                RequiredFile requiredFile = (RequiredFile) payload;
                // isRequired stays true while the download runs and is cleared again after both
                // success and failure.
                requiredFile.isRequired = true;

                try {
                    // A loop which downloads the chunks of a file and advances the chunk until the
                    // file is completely downloaded.
                    while (!((RequiredFile) payload).complete) {
                        // Each pass appends one chunk and then moves the window; the loop ends
                        // only when advanceChunk sets complete or an exception is thrown.
                        downloadChunk();
                        advanceChunk();
                    }

                    requiredFile.isRequired = false;
                    File updateFile = FileManager.getFile((Context) context, requiredFile.fileName);
                    // The MD5 of the whole assembled file is compared with the expected value,
                    // ignoring case.
                    String calculatedChecksum = RequiredFile.md5Of(updateFile);
                    FileManager manager = FileManager.getInstance((Context) context);

                    // On a match complete stays true and the checksum is recorded. On a
                    // mismatch the file is removed and the flag reset, so a later pass fetches it
                    // again.
                    if (calculatedChecksum.equalsIgnoreCase(((RequiredFile) payload).md5)) {
                        requiredFile.complete = true;
                        manager.putChecksum(requiredFile.fileName, requiredFile.md5);
                    } else {
                        Log2.tag("XFA:GetFile").debug("MD5 error for downloaded file: %s. [Calculated: %s] [Xmds: %s]", requiredFile.fileName, calculatedChecksum, requiredFile.md5);
                        manager.remove(((RequiredFile) payload).fileName);
                        ((RequiredFile) payload).complete = false;
                    }
                    // Save inventory details.
                    manager.save((Context) context);
                } catch (XmdsFaultException e) {
                    // A fault is logged with its code and any other exception with its message;
                    // either way run goes on to the counter update below.
                    ErrorReporter2.dispatchLog(
                            new LogWriter((Context) context, "XFA:GetFile", e.code),
                            true
                    );
                } catch (Exception e) {
                    ErrorReporter2.dispatchLog(
                            new LogWriter((Context) context, 2, "XFA:GetFile", e.getMessage()),
                            true
                    );
                }

                // When modified layouts expire, posts a LayoutEvent carrying alternateName read as
                // an integer id; a non-numeric id is skipped.
                if (XmdsConfig.expireModifiedLayouts && ((RequiredFile) payload).type.equals("layout")) {
                    try {
                        EventBus.getDefault().post(new LayoutEvent(Integer.parseInt(((RequiredFile) payload).alternateName)));
                    } catch (NumberFormatException e) {
                    }
                }

                ((RequiredFile) payload).isRequired = false;
                // The counter is decremented under FileManager.lock. Only the task that finds no
                // pending files left reports the inventory and posts MemoryCriticalEvent.
                synchronized (FileManager.lock) { FileManager.incompleteCount--; }
                if (FileManager.getPendingCount() > 0)
                    return;

                FileManager.reportInventory((Context) context);
                EventBus.getDefault().post(new MemoryCriticalEvent());
                return;
            }

            case 1: {
                Thread.currentThread();
                try {
                    synchronized ((ErrorReporter2) lock) {}
                    // In debug mode nothing is sent and the bitmap is not recycled.
                    if (!XmdsConfig.debugMode) {
                        XmdsBase xmdsBase = CmsReporter.getXmdsBase((Context) context);
                        // For version 3 nothing is sent, but the bitmap is still recycled below.
                        if (xmdsBase.getVersion() != 3) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // A size of 0 means the bitmap is sent at full resolution.
                            if (XmdsConfig.screenShotSize == 0) {
                                ((Bitmap) payload).compress(Bitmap.CompressFormat.JPEG, 90, stream);
                            } else {
                                int desiredWidth = XmdsConfig.screenShotSize;
                                int desiredHeight = XmdsConfig.screenShotSize;
                                // The longer side becomes screenShotSize and the aspect ratio is
                                // kept. A 1920x1080 bitmap at size 640 becomes 640x360, and a
                                // 1080x1920 one becomes 360x640.
                                if (((Bitmap)payload).getWidth() > ((Bitmap)payload).getHeight()) {
                                    float ratio = (float)((Bitmap) payload).getWidth() / ((Bitmap)payload).getHeight();
                                    desiredHeight = (int)(desiredWidth / ratio);
                                } else {
                                    float ratio = (float)((Bitmap)payload).getWidth() / ((Bitmap)payload).getHeight();
                                    desiredWidth = (int)(desiredHeight * ratio);
                                }
                                Bitmap resized = Bitmap.createScaledBitmap((Bitmap) payload, desiredWidth, desiredHeight, true);
                                resized.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                                // Frees the scaled copy once it is compressed; the original is
                                // recycled after the send.
                                resized.recycle();
                            }
                            xmdsBase.verifySignature(stream.toByteArray());
                        }
                        ((Bitmap) payload).recycle();
                        payload = null;
                    }
                }
                catch (Exception e) {
                    ErrorReporter2.dispatchLog(
                            new LogWriter((Context) context, "XFA:ScreenShotDispatch - Run", e.getMessage()),
                            true
                    );
                }
                return;

            }

            // A null or empty payload string does nothing.
            case 2: {

                if (!Strings.isNullOrEmpty((String) payload)) {

                    try {
                        Thread.currentThread();
                        synchronized ((ErrorReporter2) lock) {}

                        // In debug mode the status is not sent.
                        if (!XmdsConfig.debugMode) {
                            XmdsBase xmdsBase = CmsReporter.getXmdsBase((Context) context);
                            xmdsBase.isLicensed((String) payload);
                        }
                    }
                    catch (Exception e) {
                        ErrorReporter2.dispatchLog(
                                new LogWriter((Context) context, "XFA:StatusUpdateDispatch - Run", e.getMessage()),
                                true
                        );
                    }

                }
                return;

            }

            // Any exception from the callable is swallowed and leaves the response null. The
            // result is wrapped with the code 6 and the ResultHost, then posted to the Handler's
            // thread.
            default: {

                // Run the callable and hand its result to the handler.
                Object response = null;
                try {
                    response = ((ResultCallable) context).call();
                } catch (Exception ignored) { }

                ResultPoster callbackPoster = new ResultPoster((ResultHost) lock, 6, response);
                ((Handler) payload).post(callbackPoster);
                return;

            }

        }

    }

}
