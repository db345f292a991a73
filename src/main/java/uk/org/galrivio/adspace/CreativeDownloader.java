/*
 * Downloads one creative file into the file manager's storage, resuming a partial copy when the
 * server allows it. run waits on the shared lock, claims the key in the static activeDownloads
 * list so that one task at a time fetches a given key, reads the expected length and etag with a
 * HEAD request, then resumes or starts the transfer. It then compares the file length against the
 * HEAD length, deleting a mismatch or storing a checksum, and releases the key both on the normal
 * path and on each caught failure.
 */
package uk.org.galrivio.adspace;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.MoreObjects;

import download.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import app.scheduling.FileManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogForest;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.RequiredFile;

public final class CreativeDownloader implements Runnable
{
    /**
     * Assigned by AdCreative.download before the task runs; run synchronizes on it, and a null
     * value would throw NullPointerException there.
     */
    public ErrorReporter2 lock;
    public final Context context;
    public final String url;
    /**
     * Stored file name; serves as the on-disk name through FileManager.getFile, as the checksum
     * key, and as the entry in activeDownloads.
     */
    public final String creativeKey;
    /**
     * Shared by every instance and guarded by synchronizing on the list itself; holds the keys
     * currently being fetched.
     */
    public static final ArrayList activeDownloads = new ArrayList();

    public CreativeDownloader(Context context, String url, String fileId)
    {
        super();
        this.context = context;
        this.url = url;
        this.creativeKey = fileId;
    }

    public final DownloadInfo fetchFileInfo() throws IOException
    {
        LogForest tag = Log2.tag("CreativeFetcher");
        Object[] args = new Object[] {this.url};
        tag.verbose("downloadInfo: %s. ", args);
        // A derived client with connection-failure retries; the shared client is left unchanged.
        OkHttpClient c = LicenceState.httpClient.newBuilder().retryOnConnectionFailure(true).build();

        try
        {
            try (Response r = c.newCall(new Request.Builder().url(this.url).head().header("Connection", "close").build()).execute())
            {
                String contentLength = r.header("Content-Length");
                // A missing Content-Length counts as 0 and a missing etag stays null; a
                // non-numeric length throws NumberFormatException, which run treats as a failed
                // info fetch.
                return new DownloadInfo(Long.parseLong(MoreObjects.firstNonNull(contentLength, "0")), r.header("etag"));
            }
        }
        catch (IOException e)
        {
            Object[] errorArgs = new Object[] {this.url, e.getMessage()};
            Log2.tag("CreativeFetcher").debug("downloadInfo: %s. IOException: %s", errorArgs);
            // Rethrown after logging so run can release the key and stop.
            throw e;
        }
    }

    public final void resumeDownload(File file, long expectedLength) throws Exception
    {
        LogForest tag = Log2.tag("CreativeFetcher");
        Object[] args = new Object[] {this.url};
        tag.verbose("resumeDownload: %s. ", args);
        OkHttpClient c = LicenceState.httpClient.newBuilder().retryOnConnectionFailure(true).build();

        try
        {
            // Requests bytes from the current file length onward, e.g. bytes=4000- for a 4000-byte
            // partial file; identity encoding keeps the server from compressing, so the range
            // offsets match the raw bytes on disk.
            try (Response r = c.newCall(new Request.Builder().url(this.url).header("Range", "bytes=" + file.length() + "-").header("Accept-Encoding", "identity").header("Connection", "close").build()).execute())
            {
                // Only 206 is accepted: a 200 would carry the whole file, and appending it would
                // duplicate the bytes already on disk.
                if (!r.isSuccessful() || r.code() != 206)
                {
                    LogForest tag2 = Log2.tag("CreativeFetcher");
                    Object[] failureArgs = new Object[] {this.url, r.code()};
                    tag2.debug("resumeDownload: %s. Not successful response code: %s", failureArgs);
                    throw new Exception("Not successful: " + r.code());
                }

                LogForest tag2 = Log2.tag("CreativeFetcher");
                Object[] successArgs = new Object[] {this.url, r.code()};
                tag2.verbose("resumeDownload: %s. Successful response code: %s", successArgs);
                String s = r.header("Content-Length");
                // The remaining length plus what is on disk must equal the HEAD length, e.g. 4000
                // bytes on disk plus a 6000-byte reply for 10000 expected.
                long resumeResultLength = Long.parseLong(MoreObjects.firstNonNull(s, "0")) + file.length();

                if (resumeResultLength != expectedLength)
                {
                    LogForest tag3 = Log2.tag("CreativeFetcher");
                    Object[] array = new Object[] {this.url, resumeResultLength, expectedLength};
                    tag3.verbose("resumeDownload: %s. Incorrect size after resume: %s - %s/%s", array);
                    throw new Exception("Resume result too long.");
                }

                try (ResponseBody body = r.body())
                {
                    if (body == null)
                    {
                        throw new Exception("Empty body");
                    }

                    // Appends after the existing bytes rather than overwriting them.
                    try (BufferedSink sink = Okio.buffer(Okio.appendingSink(file)))
                    {
                        sink.writeAll(body.source());
                    }
                }
            }
        }
        catch (IOException e)
        {
            Object[] error = new Object[] {this.url, e.getMessage()};
            Log2.tag("CreativeFetcher").debug("resumeDownload: %s. IOException: %s", error);
            throw e;
        }
    }

    /**
     * Fetches the whole file; run uses it when there is nothing to resume or the existing file is
     * already at least the expected size.
     */
    public final void startDownload(File file) throws Exception
    {
        LogForest tag = Log2.tag("CreativeFetcher");
        Object[] args = new Object[] {this.url};
        tag.verbose("startDownload: %s. ", args);
        OkHttpClient c = LicenceState.httpClient.newBuilder().retryOnConnectionFailure(true).build();

        try
        {
            try (Response r = c.newCall(new Request.Builder().url(this.url).header("Connection", "close").build()).execute())
            {
                if (!r.isSuccessful())
                {
                    LogForest tag2 = Log2.tag("CreativeFetcher");
                    Object[] failureArgs = new Object[] {this.url, r.code()};
                    tag2.debug("startDownload: not successful response code: %s", failureArgs);
                    throw new Exception("Not successful: " + r.code());
                }

                LogForest tag2 = Log2.tag("CreativeFetcher");
                Object[] successArgs = new Object[] {this.url, r.code()};
                tag2.verbose("startDownload: successful response code: %s", successArgs);

                try (ResponseBody body = r.body())
                {
                    if (body == null)
                    {
                        throw new Exception("Empty body");
                    }

                    // Okio.sink opens the file without append, so any earlier content is replaced.
                    try (BufferedSink sink = Okio.buffer(Okio.sink(file)))
                    {
                        sink.writeAll(body.source());
                    }
                }
            }
        }
        catch (IOException e)
        {
            Object[] errorArgs = new Object[] {this.url, e.getMessage()};
            Log2.tag("CreativeFetcher").debug("startDownload: %s. IOException: %s", errorArgs);
            throw e;
        }
    }

    @Override
    public final void run()
    {
        Thread.currentThread();
        ErrorReporter2 currentLock = this.lock;

        // Wait until any holder of the shared lock has released it.
        synchronized (currentLock) {
        }

        ArrayList downloads = activeDownloads;

        // Checking and adding under one lock means two tasks for the same key cannot both pass the
        // check.
        synchronized (downloads)
        {
            if (activeDownloads.contains(this.creativeKey))
            {
                LogForest tag = Log2.tag("CreativeFetcher");
                Object[] args = new Object[] {this.creativeKey};
                tag.error("run: %s, already downloading", args);
                // Returns without touching the list, since the entry belongs to the task already
                // downloading.
                return;
            }

            activeDownloads.add(this.creativeKey);
        }

        DownloadInfo info;

        try
        {
            info = this.fetchFileInfo();
        }
        catch (Exception e)
        {
            LogForest tag = Log2.tag("CreativeFetcher");
            Object[] args = new Object[] {this.url, e.getMessage()};
            tag.error("run: %s, cannot get file info: %s", args);
            synchronized (downloads)
            {
                // Releases the claim before returning, or the key would block every later download
                // of it.
                activeDownloads.remove(this.creativeKey);
            }
            return;
        }

        try
        {
            FileManager fileManager = FileManager.getInstance(context);
            File file = FileManager.getFile(this.context, this.creativeKey);

            try
            {
                // Resume only a partial file: with 10000 expected, a 4000-byte file is resumed,
                // while a missing file or one of 10000 or more bytes is downloaded afresh.
                if (file.exists() && file.length() < info.length)
                {
                    this.resumeDownload(file, info.length);
                }
                else
                {
                    this.startDownload(file);
                }

                // A length mismatch discards the result; e.g. when the HEAD reply had no
                // Content-Length the expected length is 0, so any non-empty download is deleted
                // here.
                if (file.length() != info.length)
                {
                    file.delete();
                    fileManager.remove(this.creativeKey);
                }
                else
                {
                    String md5 = info.etag;

                    // The etag stands in as the checksum when present; otherwise an MD5 of the
                    // file is computed.
                    if (md5 == null || TextUtils.isEmpty(md5))
                    {
                        md5 = RequiredFile.md5Of(file);
                    }

                    fileManager.putChecksum(this.creativeKey, md5);
                }
            }
            catch (Exception e1)
            {
                LogForest tag2 = Log2.tag("CreativeFetcher");
                Object[] args = new Object[] {e1.getMessage()};
                tag2.error("run: %s", args);
                // This block removes the manager's record but leaves the file on disk.
                fileManager.remove(this.creativeKey);
            }
        }
        catch (Exception e2)
        {
            LogForest tag3 = Log2.tag("CreativeFetcher");
            Object[] args = new Object[] {e2.getMessage()};
            tag3.error("run: %s", args);
        }

        // Reached after success and after caught failures alike, so the key is released.
        synchronized (downloads)
        {
            activeDownloads.remove(this.creativeKey);
        }
    }
}
