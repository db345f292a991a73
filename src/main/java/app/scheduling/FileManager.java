/*
 * Keeps the player's local media library: it tracks a checksum for each stored file name,
 * downloads required files over HTTP, resolves where each file lives, and deletes files no longer
 * needed. Checksums live in one lazily created instance from getInstance, which loads them from
 * the private "FILEMANAGER" file and rechecks each entry; downloadFile, copyAsset and tidyLibrary
 * add or drop entries, and downloadFile persists them with save. Static state holds the current
 * RequiredFile list and its count of incomplete entries, both guarded by lock. Protected names
 * resolve to internal storage, while other names follow XmdsConfig.externalStorage and
 * fileStoragePath.
 */
package app.scheduling;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import app.quavalor.CommonUtils;
import app.reporting.CmsReporter;
import app.stat.LogWriter;
import app.device.DeviceUtils;
import app.device.MemoryInfo;
import errors.RequiredFileNotFoundException;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.RequiredFile;
import uk.org.galrivio.xmds.XmdsConfig;
import xmds.XmdsBase;

public final class FileManager {
    /**
     * Shared instance, created and loaded by getInstance on first use.
     */
    public static FileManager instance;
    /**
     * Monitor for mediaList and incompleteCount; setMediaList, getPendingCount and findFileByKey
     * all hold it.
     */
    public static final Object lock = new Object();

    /**
     * Filled on the first isProtected call; names in it resolve to internal storage and stay
     * readable when external storage can't be written.
     */
    public static final ArrayList protectedNames = new ArrayList();

    /**
     * Current RequiredFile entries, replaced as a whole by setMediaList.
     */
    public static ArrayList mediaList = new ArrayList();
    /**
     * Number of entries in mediaList whose complete flag is false, recomputed by setMediaList.
     */
    public static int incompleteCount = 0;

    /**
     * Maps file name to MD5 string; a name with a non-empty entry counts as present once its file
     * also exists. This is the only table save writes and load reads.
     */
    public Hashtable checksums;
    public final Hashtable fileStates;
    public final Hashtable fileErrors;
    public final Hashtable fileTimes;
    public final Hashtable fileRefs;
    /**
     * File name to byte total, set by recordFile.
     */
    public final Hashtable sizes;
    /**
     * File name to hit count: recordFile resets it to 1 and incrementCount adds one.
     */
    public final Hashtable hitCounts;


    public FileManager() {
        checksums = new Hashtable();
        fileStates = new Hashtable();
        fileErrors = new Hashtable();
        fileTimes = new Hashtable();
        fileRefs = new Hashtable();
        sizes = new Hashtable();
        hitCounts = new Hashtable();
    }


    /**
     * Copies a bundled asset into the app's private files directory under the same name and
     * records its MD5 so isFileValid accepts it; any failure drops the name's checksum instead.
     * The target comes from getFileStreamPath, the internal files directory, whatever XmdsConfig
     * says.
     */
    public final void copyAsset(Context context, String assetName) {
        try {
            AssetManager assets = context.getAssets();

            String fileName = assetName;
            File targetFile = context.getFileStreamPath(fileName);

            InputStream in = assets.open(assetName);
            OutputStream out = Files.asByteSink(targetFile).openStream();

            ByteStreams.copy(in, out);
            in.close();
            out.close();


            // The checksum is taken from the copy on disk, after both streams are closed so all
            // bytes are written.
            String md5 = RequiredFile.md5Of(targetFile);

            putChecksum(fileName, md5);

        } catch (Exception e) {
            remove(assetName);
        }
    }


    /**
     * Adds one to the hit count for key, starting from zero when absent: a missing key ends at 1,
     * a stored 3 becomes 4.
     */
    public final void incrementCount(String key) {
        Hashtable tableCounts = hitCounts;
        int currentHits = 0;

        if (tableCounts.containsKey(key)) {
            Object existingValue = tableCounts.get(key);

            currentHits = (Integer) existingValue;
            tableCounts.remove(key);
        }

        currentHits++;

        Integer totalHits = currentHits;
        tableCounts.put(key, totalHits);
    }


    /**
     * Reports whether name has a usable local copy: false when storage is unwritable and the name
     * is not protected, when FaultManager marks the name active, or when no non-empty checksum is
     * recorded. With a checksum but no file on disk, it also drops the checksum, which is how load
     * prunes stale entries.
     */
    public final synchronized boolean isFileValid(Context context, String name) {

        if (!isStorageWritable() && !isProtected(name)) {
            return false;
        }

        if (FaultManager.isActive(name)) {
            return false;
        }

        Object rawChecksum = checksums.get(name);

        // A missing entry is treated like an empty string, so both fail the check below.
        String checksum = "";
        if (rawChecksum != null) {
            checksum = (String) rawChecksum;
        }

        if (checksum.equals("")) {
            return false;
        }

        File targetFile = getFile(context, name);
        if (targetFile.exists()) {
            return true;
        }

        remove(name);

        return false;
    }


    /**
     * Replaces checksums with the Hashtable serialized in the private FILEMANAGER file, then, when
     * storage is writable, runs isFileValid on every name to drop entries whose file is gone.
     */
    public final void load(Context context) {

        try {
            FileInputStream fileInput = context.openFileInput("FILEMANAGER");
            ObjectInputStream objectInput = new ObjectInputStream(fileInput);

            Object loadedData = objectInput.readObject();
            checksums = (Hashtable) loadedData;

            objectInput.close();
            fileInput.close();

        } catch (Exception e) {

            // Any read or cast failure leaves the table empty, so every file is then treated as
            // absent.
            Hashtable checksums = this.checksums;
            checksums.clear();
        }


        if (isStorageWritable()) {
            int initialSize = checksums.size();

            // Iterates over a copy of the keys because isFileValid removes entries from checksums
            // while the loop runs; walking the table's own key set would fail on that change.
            ArrayList<String> fileKeys = new ArrayList<String>(checksums.keySet());
            for (String key : fileKeys) {
                isFileValid(context, key);
            }

            fileKeys.clear();

            // Writes back only when at least one entry was pruned, since pruning is the only
            // change this loop makes.
            if (initialSize != checksums.size()) {
                save(context);
            }
        }
    }


    /**
     * Overwrites any earlier checksum for name.
     */
    public final void putChecksum(String name, String checksum) {
        checksums.put(name, checksum);
    }


    /**
     * Stores total as the byte size of key and resets its hit count to 1, replacing any earlier
     * values.
     */
    public final void recordFile(int total, String key) {
        Hashtable sizeTracker = sizes;

        if (sizeTracker.containsKey(key)) {
            sizeTracker.remove(key);
        }

        Integer byteSize = total;
        sizeTracker.put(key, byteSize);

        Hashtable countTracker = hitCounts;

        if (countTracker.containsKey(key)) {
            countTracker.remove(key);
        }

        Integer initialCount = 1;
        countTracker.put(key, initialCount);
    }


    public final void remove(String name) {
        checksums.remove(name);
    }

    /**
     * Serializes only the checksums table into the private FILEMANAGER file (mode 0, private,
     * overwriting), the same file load reads; I/O failures are ignored, so the file on disk may
     * keep the previous table.
     */
    public final void save(Context context) {
        try {
            FileOutputStream fileOutput = context.openFileOutput("FILEMANAGER", 0);
            ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutput);

            objectOutput.writeObject(checksums);
            objectOutput.flush();

            objectOutput.close();
            fileOutput.close();

        } catch (IOException e) {
            // Silence errors
        }
    }

    /**
     * Returns the incomplete count computed by the last setMediaList, read under lock so it
     * matches that call's list.
     */
    public static int getPendingCount() {
        synchronized (lock) {
            return incompleteCount;
        }
    }

    /**
     * Opens name for reading from the location getFile resolves. When external storage can't be
     * written and the name is not protected, it reports the problem and throws
     * FileNotFoundException instead; a missing file also ends in FileNotFoundException from the
     * stream constructor.
     */
    public static FileInputStream openFile(Context context, String fileName) throws FileNotFoundException {
        FileInputStream inputStream;

        if (!isStorageWritable() && !isProtected(fileName)) {
            String notPresent = "External Storage not present";
            FileNotFoundException exception = new FileNotFoundException(notPresent);

            LogWriter logWriter = new LogWriter(context.getApplicationContext(), "XFA:FileManager", notPresent);
            ErrorReporter2.report(logWriter, true);

            throw exception;
        }


        File target = getFile(context, fileName);
        inputStream = new FileInputStream(target);

        return inputStream;
    }

    /**
     * Label for the active storage kind, chosen by XmdsConfig.externalStorage.
     */
    public static String getStorageName() {
        if (XmdsConfig.externalStorage) {
            return "External Storage";
        } else {
            String storageName = "Internal Storage";
            return storageName;
        }
    }

    /**
     * Root folder for the library: the configured external path, or the app's internal files
     * directory. Unlike getFile, this ignores protected names.
     */
    public static String getStorageRoot(Context context) {
        String rootPath;
        if (XmdsConfig.externalStorage) {
            rootPath = XmdsConfig.fileStoragePath;
        } else {
            rootPath = context.getFilesDir().getPath();
        }
        return rootPath;
    }

    /**
     * Resolves where name is stored. Protected names go to the internal files directory even when
     * external storage is on, e.g. "schedule.xml" resolves under getFilesDir while "123.mp4" goes
     * under fileStoragePath. The name is joined without checks; downloadFile verifies the result
     * stays inside the folder.
     */
    public static File getFile(Context context, String name) {
        File file = null;

        if (XmdsConfig.externalStorage && !isProtected(name)) {
            file = new File(XmdsConfig.fileStoragePath, name);
        } else {
            String localPath = context.getFilesDir().getPath();
            String combinedPath = CommonUtils.appendTwoStrings(new StringBuilder().append(localPath), File.separator, name);
            file = new File(combinedPath);
        }

        return file;
    }

    /**
     * Deletes library files that are no longer needed and drops their checksums. A file named in
     * activeFiles is always deleted. Otherwise a file named in requiredFiles (after the fixed
     * names below are added) is kept; any other file is deleted when isForceTidy is set, when last
     * modified more than 604800000 ms (7 days) ago, or when free space is at most 10 percent.
     * Nothing runs while storage is unwritable.
     */
    public static void tidyLibrary(Context context, ArrayList requiredFiles, ArrayList activeFiles, boolean isForceTidy) {
        FileManager manager = getInstance(context);
        if (!isStorageWritable()) {
            return;
        }
        // Adds the player's own files to the caller's list so they survive the tidy; the passed
        // list is modified in place.
        requiredFiles.add("XIBO");
        requiredFiles.add("FILEMANAGER");
        requiredFiles.add("schedule.xml");
        requiredFiles.add("rf.xml");
        requiredFiles.add("0.xlf");
        requiredFiles.add("logo.png");
        requiredFiles.add("splash.png");
        requiredFiles.add("legacy_jquery-cycle.min.js");
        requiredFiles.add("legacy_jquery.fittext.js");
        requiredFiles.add("legacy_jquery.marquee.js");
        requiredFiles.add("legacy_jquery.min.js");
        requiredFiles.add("legacy_xibo-text-render.js");
        requiredFiles.add("data_connector.html");
        requiredFiles.add("xiboDC.js");

        // A configured replacement splash image is kept too; an empty setting adds nothing.
        String locked = XmdsConfig.splashScreenReplacement;
        if (!locked.isEmpty()) {
            requiredFiles.add(XmdsConfig.splashScreenReplacement);
        }
        // Free space is measured once before the loop, so deletions during this run don't change
        // the low-storage decision.
        MemoryInfo memoryInfo = MemoryInfo.getFullReport(context);
        File[] files;
        // Lists the same root getStorageRoot returns, so with external storage on, protected files
        // held internally are not reached.
        if (XmdsConfig.externalStorage) {

            File file = new File(XmdsConfig.fileStoragePath);
            files = file.listFiles();
        } else {
            File filesDir = context.getFilesDir();
            files = filesDir.listFiles();
        }
        int length = files.length;

        for (int i = 0; i < length; i++) {

            File candidate = files[i];
            boolean isUsed = activeFiles.contains(candidate.getName());
            if (!isUsed) {
                if (requiredFiles.contains(candidate.getName())) {
                    continue;
                }
            }

            // Example: a file in neither list, last modified 8 days ago, gives lastModified +
            // 604800000 < now and is deleted; one modified 2 days ago survives unless
            // freeSpacePercent is 10.0 or lower.
            if (!(isForceTidy || isUsed || candidate.lastModified() + 604800000L < System.currentTimeMillis())) {

                boolean isLowStorage = memoryInfo.freeSpacePercent <= 10.0;
                if (!isLowStorage) {
                    continue;
                }

            }

            candidate.delete();
            // Dropping the checksum keeps isFileValid from trusting an entry for the deleted file.
            manager.remove(candidate.getName());

            // An .htz file also has a sibling folder; e.g. "42.htz" removes "package_42" in the
            // same parent. A failure there is only logged and the loop carries on.
            if (candidate.getName().endsWith(".htz")) {


                File packageFolder = new File(candidate.getParent() + File.separator + "package_" + candidate.getName().replace(".htz", ""));
                if (packageFolder.exists() && packageFolder.isDirectory()) {
                    try {
                        deleteRecursive(packageFolder);
                    } catch (IOException e) {

                        String fileName = candidate.getName();
                        String exceptionMessage = e.getMessage();
                        Log2.tag("XFA:FileManager").error("libraryTidy: Unable to delete packaged html folder %s, e: %s", new Object[]{fileName, exceptionMessage});
                    }
                }
            }

        }
    }

    /**
     * Searches the storage root and every subfolder, breadth first, for files with the given
     * extension (any case) whose base name is a plain integer, and returns the largest. Example:
     * 3.pem, 12.pem and cert.pem with "pem" return 12.pem; cert.pem fails parsing and is skipped.
     * Since highestId starts at 0, names of 0 or below never win, and on a tie the first found
     * stays. Throws when nothing qualifies.
     */
    public static File findLatestFile(Context context, String targetExtension) throws Exception {
        Log2.tag("XFA:FileManager").debug("getCertPathWithHighestId: resolving %s with highest ID", targetExtension);

        File latestFile = null;
        int highestId = 0;

        String finalPath = XmdsConfig.externalStorage ? XmdsConfig.fileStoragePath : context.getFilesDir().getPath();

        File rootDir = new File(finalPath);
        Iterable<File> files = Files.fileTraverser().breadthFirst(rootDir);

        for (File file : files) {
            if (file.isFile() && Files.getFileExtension(file.getPath()).equalsIgnoreCase(targetExtension)) {


                String fileName = Files.getNameWithoutExtension(file.getName());

                try {
                    int currentId = Integer.parseInt(fileName);

                    if (currentId > highestId) {
                        highestId = currentId;
                        latestFile = file;
                    }
                } catch (Exception ignore) {

                }
            }
        }

        if (latestFile == null) {
            String prefix = "getCertPathWithHighestId: No certificates found with extension ";

            String errorMessage = CommonUtils.concatPair(prefix, targetExtension);
            throw new Exception(errorMessage);

        } else {
            Log2.tag("XFA:FileManager").debug("getCertPathWithHighestId: found %s", latestFile);

            File result = latestFile;
            return result;
        }
    }

    /**
     * Internal storage is always reported writable; with external storage on, the answer is
     * whether the configured folder can be written, checked on each call.
     */
    public static synchronized boolean isStorageWritable() {
        boolean isWritable = true;

        if (XmdsConfig.externalStorage) {

            File storageDir = new File(XmdsConfig.fileStoragePath);
            isWritable = storageDir.canWrite();

        }

        return isWritable;
    }

    /**
     * Replaces the media list and recounts entries not yet complete, all under lock so
     * getPendingCount and findFileByKey see a count that matches the list. Example: entries with
     * complete false, true, false leave incompleteCount at 2. The given list is stored as passed.
     */
    public static void setMediaList(ArrayList list) {
        synchronized (lock) {
            mediaList = list;
            incompleteCount = 0;

            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                RequiredFile requiredFile = (RequiredFile) iterator.next();

                boolean isIncomplete = !requiredFile.complete.booleanValue();
                if (isIncomplete) {

                    incompleteCount++;
                }
            }
        }
    }

    /**
     * Builds an XML inventory of the non-widget files in mediaList and sends it through the XMDS
     * client from CmsReporter. Protocol version 3 adds client type, version name, version code and
     * MAC address attributes to the root element; any other version gets a bare files element. Any
     * failure, including while building the XML, is reported instead of thrown.
     */
    public static void reportInventory(Context context) {
        try {
            XmdsBase cmsReporter = CmsReporter.getXmds(context);
            StringBuilder stringBuilder;
            int version = cmsReporter.getVersion();

            if (version == 3) {
                String format1 = LicenceState.getVersionName(context);
                String format2 = String.valueOf(LicenceState.getVersionCode(context));
                String macAddress = DeviceUtils.getController(context).getMacAddress();
                stringBuilder = new StringBuilder("<files clientType=\"android\" clientVersion=\"" + format1 + "\" clientCode=\"" + format2 + "\" macAddress=\"" + macAddress + "\">");
            } else {
                stringBuilder = new StringBuilder("<files>");
            }

            DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            Iterator iterator = mediaList.iterator();
            while (iterator.hasNext()) {
                RequiredFile requiredFile = (RequiredFile) iterator.next();

                if (requiredFile.isWidget()) {
                    continue;
                }

                DateTime lastChecked = new DateTime(requiredFile.checkedAt);

                stringBuilder.append("<file type=\"");
                stringBuilder.append(requiredFile.type);
                stringBuilder.append("\" id=\"");
                stringBuilder.append(requiredFile.alternateName);
                stringBuilder.append("\" complete=\"");

                // complete is written as 1 or 0 and lastChecked with the pattern above; dependency
                // entries also get a fileType attribute holding checksumType.
                String completeStatus = requiredFile.complete.booleanValue() ? "1" : "0";
                stringBuilder.append(completeStatus);

                stringBuilder.append("\" lastChecked=\"");

                String formattedDate = dateTimeFormat.print(lastChecked);
                stringBuilder.append(formattedDate);

                boolean isDependency = requiredFile.type.equalsIgnoreCase("dependency");
                if (isDependency) {
                    stringBuilder.append("\" fileType=\"");

                    String checksumType = requiredFile.checksumType;
                    stringBuilder.append(checksumType);
                }

                stringBuilder.append("\" />");
            }
            stringBuilder.append("</files>");

            String inventoryXml = stringBuilder.toString();
            cmsReporter.sendMediaInventory(inventoryXml);

        } catch (Exception e) {

            LogWriter logWriter = new LogWriter(context, "XFA:FileManager", CommonUtils.appendExceptionMessage(e, new StringBuilder("Unable to report media inventory: ")));
            ErrorReporter2.report(logWriter, true);
        }
    }


    /**
     * Creates the shared instance on first call and loads its checksums before returning it; the
     * method holds the class lock, so two callers can't both create one. The instance field is
     * assigned before load runs.
     */
    public static synchronized FileManager getInstance(Context context) {
        if (instance == null) {
            FileManager newInstance = new FileManager();
            instance = newInstance;
            instance.load(context);
        }
        return instance;
    }


    /**
     * Looks up a widget entry in mediaList by widgetId; non-widget entries never match, even with
     * an equal widgetId. Throws RequiredFileNotFoundException when none matches.
     */
    public static RequiredFile findFileByKey(int key) throws RequiredFileNotFoundException {

        synchronized (lock) {
            for (Iterator iterator = mediaList.iterator(); iterator.hasNext(); ) {
                Object item = iterator.next();
                RequiredFile requiredFile = (RequiredFile) item;

                if (requiredFile.isWidget() && requiredFile.widgetId == key) {
                    return requiredFile;
                }
            }

            throw new RequiredFileNotFoundException();
        }
    }

    /**
     * Reports whether fileName is one of six built-in names kept in internal storage. The list is
     * filled only while empty, under the class lock.
     */
    public static synchronized boolean isProtected(String fileName) {
        ArrayList protectedNames = FileManager.protectedNames;

        if (protectedNames.size() == 0) {
            protectedNames.add("0.xlf");
            protectedNames.add("logo.png");
            protectedNames.add("splash.png");
            protectedNames.add("rf.xml");
            protectedNames.add("schedule.xml");
            protectedNames.add("version.json");
        }


        return protectedNames.contains(fileName);
    }

    /**
     * Deletes a file, or a directory after all its contents, depth first, since a directory must
     * be empty before it can be deleted. Stops at the first item that fails to delete and throws
     * FileNotFoundException naming it, leaving the rest in place.
     */
    public static void deleteRecursive(File fileOrDirectory) throws FileNotFoundException {
        if (fileOrDirectory.isDirectory()) {

            File[] childFiles = fileOrDirectory.listFiles();

            File child;
            for (File file : childFiles) {
                child = file;

                FileManager.deleteRecursive(child);
            }
        }

        boolean isDeleted = fileOrDirectory.delete();
        if (!isDeleted) {

            String errorMessage = "Failed to delete file: " + fileOrDirectory;

            FileNotFoundException exception = new FileNotFoundException(errorMessage);
            throw exception;
        }
    }

    /**
     * Downloads requiredFile from its sourceUrl into the location getFile resolves, resuming with
     * an HTTP range request when partialSize is positive, then checks the MD5. On success it marks
     * the entry complete and records and saves the checksum; on any Exception the checksum is
     * dropped and the error is reported, not thrown. isRequired is set to false once the body is
     * written, before the MD5 check.
     */
    public static void downloadFile(Context context, RequiredFile requiredFile) {
        Response response = null;
        FileManager manager = getInstance(context);
        try {
            File targetFile = getFile(context, requiredFile.fileName);

            // Must match getFile's choice of folder, otherwise the containment check would compare
            // against the wrong root.
            File storageFolder = (XmdsConfig.externalStorage && !isProtected(requiredFile.fileName))
                    ? new File(XmdsConfig.fileStoragePath, ".")
                    : context.getFilesDir();
            // Rejects names such as "../x" whose canonical path leaves the storage folder.
            if (!isInsideFolder(storageFolder, targetFile)) {
                throw new Exception("File name resolves outside of the storage folder.");
            }

            okio.BufferedSink bufferedSink;

            // newBuilder keeps the shared client's settings and pool but builds a separate client,
            // so enabling retries here leaves LicenceState.httpClient unchanged.
            OkHttpClient.Builder clientBuilder = LicenceState.httpClient.newBuilder();
            OkHttpClient client = clientBuilder.retryOnConnectionFailure(true)
                    .build();

            Request.Builder requestBuilder = new Request.Builder().url(requiredFile.sourceUrl);

            long partialSize = requiredFile.partialSize;
            if (partialSize <= 0) {

                // A fresh download opens a sink that overwrites any existing file.
                bufferedSink = okio.Okio.buffer(okio.Okio.sink(targetFile));

                requestBuilder.header("Connection", "close");

            } else {

                // Append to the partial file and request only the remaining bytes
                bufferedSink = okio.Okio.buffer(okio.Okio.appendingSink(targetFile));

                // Example: partialSize 1000 sends "Range: bytes=1000-", asking for byte 1000 to
                // the end; identity encoding keeps the body uncompressed so its bytes follow on
                // from the 1000 already on disk.
                requestBuilder.header("Range", "bytes=" + partialSize + "-")
                        .header("Accept-Encoding", "identity")
                        .header("Connection", "close");
            }

            Request request = requestBuilder.build();

            try {
                try {

                    Call httpCall = client.newCall(request);
                    response = httpCall.execute();

                } catch (IOException e1) {

                    // A network failure is reported with its stack trace and rethrown as a plain
                    // Exception for the outer handler.
                    String message = Log.getStackTraceString(e1);
                    ErrorReporter2.report(new LogWriter(context, 2, "FileManager - Save Remote Resource", "IOException downloading file, trace is: " + message), true);

                    throw new Exception("IOException, Cannot get response. " + e1.getMessage());

                } catch (IllegalStateException e2) {

                    throw new Exception("IllegalStateException, Cannot get response. " + e2.getMessage());

                }

                long requestedRange = requiredFile.partialSize;
                int responseCode = 0;

                // A fresh download skips this; a range request must get 206, because a full 200
                // body appended to the partial file would duplicate the bytes already there.
                if (requestedRange <= 0) ;

                else {

                    responseCode = response.code();
                    if (responseCode != 206) {

                        // The partial file is deleted and the download fails.
                        boolean isDeleted = targetFile.delete();
                        String errorReason = "CMS Web Server does not support resuming partial downloads. Requested: " + requiredFile.partialSize + ". Deleted = " + isDeleted;
                        throw new Exception(errorReason);
                    }
                }

                // Any non-2xx response fails here, reporting its status code.
                boolean isSuccess = response.isSuccessful();
                if (!isSuccess) {

                    String errorReason = "File not found. " + response.code();
                    throw new Exception(errorReason);
                }

                try {

                    ResponseBody responseBody = response.body();

                    // Streams the body to disk; closing the sink flushes its buffer.
                    bufferedSink.writeAll(responseBody.source());
                    bufferedSink.close();

                    responseBody.close();

                } catch (IOException e) {

                    // On a write error the partly written file is deleted, a failed delete is
                    // reported, and the rethrown message carries the body's content length (-1
                    // when unknown).
                    String message = Log.getStackTraceString(e);
                    ErrorReporter2.report(new LogWriter(context, 2, "FileManager - Save Remote Resource", "IOException for [" + requiredFile.fileName + "] trace: " + message), true);

                    try {
                        if (targetFile.exists()) {
                            boolean isDeleted = targetFile.delete();
                            if (!isDeleted) {

                                ErrorReporter2.report(new LogWriter(context, 2, "FileManager - Save Remote Resource", "Failed to delete partial file [" + requiredFile.fileName + "] after write error"), true);
                            }
                        }
                    } catch (Exception ignored) {

                    }

                    String responseSize = "empty";
                    if (response != null) {

                        ResponseBody body = response.body();
                        if (body != null) {
                            long contentLength = body.contentLength();
                            responseSize = String.valueOf(contentLength);
                        }
                    }

                    throw new Exception("IO Exception copying byte stream. Response size = " + responseSize + ". E = " + e.getMessage());
                }
            } catch (Throwable t) {
                // Closes the response body on any failure in the block above before rethrowing, so
                // the connection is released; the outer catch then handles Exceptions.
                if (response != null && response.body() != null) {
                    response.body().close();
                }
                throw t;
            }

            if (response.body() != null) {

                response.body().close();
            }

            Boolean falseFlag = false;
            requiredFile.isRequired = falseFlag;


            // Hashes the whole file, so a resumed download is checked across the old and new bytes
            // together.
            String md5 = RequiredFile.md5Of(targetFile);


            // Comparison ignores case, so hex digits in either case match.
            if (!md5.equalsIgnoreCase(requiredFile.md5)) {

                String fileName = requiredFile.fileName;
                manager.remove(fileName);

                requiredFile.complete = false;

                StringBuilder errorBuilder = new StringBuilder("MD5 error for downloaded file");

                if (requiredFile.partialSize > 0) errorBuilder.append(" during range request");
                errorBuilder.append(": ");
                errorBuilder.append(requiredFile.fileName);

                errorBuilder.append(". [Calculated: ");
                errorBuilder.append(md5);

                errorBuilder.append("] [Xmds: ");
                errorBuilder.append(requiredFile.md5);
                errorBuilder.append("]");

                String errorMessage = errorBuilder.toString();
                throw new Exception(errorMessage);

            }

            requiredFile.complete = true;

            String fileName = requiredFile.fileName;
            manager.putChecksum(fileName, md5);

            // Persists the checksum table so load finds the file valid after a restart.
            manager.save(context);

        } catch (Exception e) {

            String fileName = requiredFile.fileName;
            // Drops the checksum on every failure, including an MD5 mismatch that already removed
            // it, so isFileValid reports the file as missing.
            manager.remove(fileName);

            String errorMessage = "[" + requiredFile.fileName + "] Unable to download: " + e.getMessage();

            LogWriter logWriter = new LogWriter(context, 2, "FileManager - Save Remote Resource", errorMessage);
            ErrorReporter2.report(logWriter, true);
        }
    }

    /**
     * True only when target's canonical path starts with folder's canonical path plus a separator.
     * The separator stops a sibling such as /data/files2 from matching /data/files, and canonical
     * paths resolve ".." and symbolic links first. The folder itself does not count as inside.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Extracts every entry of the archive into targetParentFolder, creating folders as needed and
     * overwriting existing files. Each entry is checked after canonical resolution, so a name like
     * "../x" throws IOException and stops the extraction; files extracted before it stay. Closing
     * the zip stream in the finally block also closes the file stream it wraps.
     */
    public static void unzip(File fileZipSource, File targetParentFolder) throws IOException {
        InputStream inputStream = new FileInputStream(fileZipSource);
        InputStream bufferedStream = new BufferedInputStream(inputStream);

        ZipInputStream zipInputStream = new ZipInputStream(bufferedStream);

        try {
            byte[] byteBuffer = new byte[8192];
            String targetRoot = targetParentFolder.getCanonicalPath();

            ZipEntry targetEntry;

            while (true) {

                targetEntry = zipInputStream.getNextEntry();
                if (targetEntry == null) {
                    break;
                }

                String entryPath = targetEntry.getName();

                File targetFile = new File(targetParentFolder, entryPath);

                // Reject entries that would resolve outside the target folder
                String targetPath = targetFile.getCanonicalPath();
                // The root itself is allowed, which covers an entry naming the folder.
                if (!targetPath.equals(targetRoot) && !targetPath.startsWith(targetRoot + File.separator)) {
                    throw new IOException("Zip entry is outside of the target folder: " + entryPath);
                }

                File directoriesToCreate;
                boolean isDir = targetEntry.isDirectory();
                // A file entry needs its parent folder; a directory entry needs itself.
                if (!isDir) {
                    directoriesToCreate = targetFile.getParentFile();
                } else {

                    directoriesToCreate = targetFile;
                }

                boolean dirExists = directoriesToCreate.isDirectory();
                if (!dirExists) {
                    boolean isCreated = directoriesToCreate.mkdirs();
                    // Reached only when the folder is absent, so false means it couldn't be
                    // created, e.g. a plain file already has that name.
                    if (!isCreated) {

                        String missingError = "Failed to ensure directory: " + directoriesToCreate.getAbsolutePath();
                        throw new FileNotFoundException(missingError);
                    }
                }

                if (targetEntry.isDirectory()) {
                    continue;
                }


                OutputStream fileOutputStream = new FileOutputStream(targetFile);
                try {
                    // Copies the current entry up to 8192 bytes per pass until read returns -1 at
                    // the entry's end.
                    while (true) {
                        int availableBytes = zipInputStream.read(byteBuffer);
                        if (availableBytes == -1) {
                            break;
                        }
                        fileOutputStream.write(byteBuffer, 0, availableBytes);
                    }
                } finally {

                    fileOutputStream.close();
                }

            }

        } finally {

            zipInputStream.close();
        }
    }


}
