/*
 * Runs one synchronisation cycle with the CMS per intent. Without a server address and keys it
 * stops at once; when the network or the XMDS service is unreachable it falls back to cached
 * content. Otherwise, unless XMDS has asked for a back-off or XMR is inactive, it refreshes the
 * schedule, fetches and queues required files inside the download window, tidies the library,
 * reports faults, refreshes criteria values, and submits stats, logs and a status report. The
 * schedule and the required-files list are skipped when their stored checksums match (tokenText
 * against auxText, statusText against extraText). State is shared through static fields of
 * LicenceState, XmdsConfig, XmdsBase and FileManager.
 */
package uk.org.galrivio.xmds;

import de.greenrobot.event.EventBus;
import app.device.MemoryInfo;
import download.DownloadException;
import events.MemoryCriticalEvent;
import events.XmdsFullyProvisionedEvent;
import network.NetworkRoamComponent;
import app.reporting.CmsReporter;
import app.scheduling.CriteriaManager;
import app.scheduling.FileManager;
import app.stat.LogWriter;
import sync.ContentSyncer;
import download.DownloadTask;
import org.joda.time.format.DateTimeFormatter;
import xmds.XmdsBase;
import xmds.XmdsFaultException;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.signage.lab.R;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

import uk.org.galrivio.log.FaultPredicate;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.player.Xibo;

import static uk.org.galrivio.log.Log2.tag;

/**
 * IntentService delivers intents one at a time on a single worker thread, so cycles never overlap
 * within this service.
 */
public class XmdsService extends IntentService {
    public XmdsService() {
        super("XmdsService");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Logged again at the end of the cycle, so the two pool counts bracket one pass.
        tag("XFA:XmdsService").debug(
                "onHandleIntent: XMDS intent received at %s. There are %s HTTP client " +
                        "connections in the pool and %s idle.",
                new DateTime(),
                LicenceState.httpClient.connectionPool().connectionCount(),
                LicenceState.httpClient.connectionPool().idleConnectionCount()
                );
        // Settings are reloaded every cycle, so changes to server address, windows or storage take
        // effect on the next intent.
        XmdsConfig.loadSettings(PreferenceManager.getDefaultSharedPreferences(this),
                getApplicationContext(), false);

        // Without the CMS address and keys there is nothing to synchronise with
        if (Strings.isNullOrEmpty(XmdsConfig.serverAddress)
                || Strings.isNullOrEmpty(XmdsConfig.serverKey)
                || Strings.isNullOrEmpty(XmdsConfig.hardwareKey)) {
            // Returns before the syncer is created, so no cached content is loaded on this path.
            LicenceState.xmrStatus = getString(R.string.cms_status_config_not_initialised);
            // We don't currently have a valid CMS configuration.
            return;
        }

        // Created before the checks below because the network-down, unreachable and inactive paths
        // all call loadFromCache on it.
        ContentSyncer syncer =
                new ContentSyncer(
                        getApplicationContext()
                );

        // xmrCounter grows by one each time the XMDS test below fails. Once it reaches 10 and the
        // setting is on, Wi-Fi is turned off if enabled, then turned on.
        int xmrFault = 10;
        if (XmdsConfig.restartWifiOnConnectionFailure && LicenceState.xmrCounter >= xmrFault) {
            tag("XFA:XmdsService").error("onHandleIntent: There are %s failed XMDS " +
                    "connections.", LicenceState.xmrCounter);

            // Do we need to try and recover ourselves
            if (CmsReporter.isWifiEnabled(getApplicationContext())) {
                CmsReporter.setWifiEnabled(getApplicationContext(), false);
            }
            CmsReporter.setWifiEnabled(getApplicationContext(), true);
        }

        // Does the local network appear to be down?
        if (!CmsReporter.isNetworkConnected(getApplicationContext())) {
            tag("XFA:XmdsService").error("onHandleIntent: Network status is disconnected, " +
                    "skipping XMDS check.");
            LicenceState.xmrStatus = getString(R.string.cms_status_connection_not_available);

            syncer.loadFromCache();
            return;
        }

        // Network looks to be available, but is the XMDS service itself reachable?
        int testLength = XmdsBase.fetchIntValue(getApplicationContext(),
                XmdsConfig.xmdsUrl + "?what", false);

        Xibo.enabled = testLength != 0;
        boolean webserviceReady = Xibo.isEnabled();
        if (!webserviceReady) {
            // Increment the failed attempts counter
            synchronized (LicenceState.class) {
                // Incremented under the LicenceState.class lock.
                LicenceState.xmrCounter++;
            }
            tag("XFA:XmdsService").error("onHandleIntent: Network status is connected, cannot " +
                    "reach XMDS.");
            LicenceState.xmrStatus = getString(R.string.cms_status_connection_not_available);

            syncer.loadFromCache();
            return;
        }

        // XMDS is reachable
        LicenceState.activityTime = new LocalDateTime();

        // Evaluate if we are backing off
        boolean isBackOff = (XmdsBase.retryAfter == null ?
                new LocalDateTime().minusYears(1) :
                XmdsBase.retryAfter).isAfter(new LocalDateTime());
        if (!isBackOff) {
            // The returned value is unused; the back-off test is repeated afterwards, so the
            // decision reflects XmdsBase.retryAfter as it stands after this call.
            NetworkRoamComponent nc = new NetworkRoamComponent(getApplicationContext());
            nc.getBackoffRemaining();
            isBackOff = (XmdsBase.retryAfter == null ?
                    new LocalDateTime().minusYears(1) :
                    XmdsBase.retryAfter).isAfter(new LocalDateTime());
        } else {
            tag("XFA:XmdsService").debug("onHandleIntent: XMDS has told us to back-off until " +
                            "%s",
                    org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(XmdsBase.retryAfter == null ?
                            new LocalDateTime().minusYears(1) : XmdsBase.retryAfter));
        }

        // If not in back-off
        if (!isBackOff && LicenceState.getXmrActive()) {
            Context context = getApplicationContext();
            // The schedule is fetched unless its stored checksum is unchanged
            boolean needsScheduleChange;
            // True when tokenText is null or empty, or differs from auxText ignoring case.
            // Example: tokenText "A1B2" with auxText "a1b2" is a match, so the schedule is
            // skipped.
            needsScheduleChange = !(!Strings.isNullOrEmpty(LicenceState.tokenText)
                    && LicenceState.tokenText.equalsIgnoreCase(LicenceState.auxText));

            if (needsScheduleChange) {
                if (LicenceState.isLicensed(context)) {
                    // Shows until it is replaced by the up-to-date or error status below.
                    LicenceState.xmrDetail = "Pending...";
                    try {
                        String remoteString;
                        boolean gotValidXml = false;
                        remoteString = CmsReporter.getXmds(context).getSchedule();

                        // The parse only validates; the parsed document is discarded and the raw
                        // string is what gets written.
                        try {
                            DocumentBuilderFactory documentBuilderFactory =
                                    DocumentBuilderFactory
                                            .newInstance();
                            DocumentBuilder documentBuilder =
                                    documentBuilderFactory
                                            .newDocumentBuilder();
                            StringReader stringReader = new StringReader(remoteString);
                            documentBuilder.parse(new InputSource(stringReader));
                            gotValidXml = true;
                        } catch (Exception ex) {
                            // Just ignore it is not a valid xml
                        }

                        if (gotValidXml) {
                            // Written with the platform default charset from getBytes().
                            Files.write(remoteString.getBytes(),
                                    FileManager.getFile(context, "schedule.xml"));

                            // We can do an OK status report now
                            LicenceState.xmrDetail = context
                                    .getString(R.string.cms_status_schedule_utd);

                            // auxText is updated only after a valid schedule is written, so after
                            // an invalid or failed fetch the next cycle fetches again unless the
                            // checksums already match.
                            LicenceState.auxText = RequiredFile.crc32Of(remoteString);
                        } else {
                            // Thrown into the outer catch so invalid XML is logged and reported
                            // the same way as a fetch failure.
                            throw new Exception("Invalid XML returned by XMDS Schedule, ignoring.");
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                        ErrorReporter2.dispatchLog(
                                new LogWriter(context, "Schedule", message), true);

                        LicenceState.xmrDetail = context
                                .getString(R.string.cms_status_schedule_error);
                    }
                } else {
                    LicenceState.xmrDetail = context
                            .getString(R.string.cms_status_not_licenced);
                }
            } else {
                LicenceState.xmrDetail = getApplicationContext()
                        .getString(R.string.status_skipped);
            }

            // Posted after the schedule step whatever its outcome.
            EventBus.getDefault().post(new MemoryCriticalEvent());

            // The label lets an empty required-files response leave the whole block early; the
            // cycle then carries on with the provisioned check, faults and reports. Files are not
            // processed while pending files exist and the download executor still has active or
            // queued tasks.
            requiredFilesCheck:
            if (FileManager.getPendingCount() > 0
                    && ErrorReporter2.instance.downloadExecutor.getActiveCount()
                    + ErrorReporter2.instance.downloadExecutor.getQueue().size() != 0) {

                // Downloads are still in progress
                LicenceState.xmrHealth = getApplicationContext().getString(R.string
                        .status_required_files_pending);
            } else {
                // Are we inside the configured download window?
                Context windowContext = getApplicationContext();
                // Window times are "HH:mm" strings applied to today; a missing or malformed value
                // becomes midnight. Example: "22:30" gives 22:30 today.
                LocalDateTime now = new LocalDateTime();
                LocalDateTime windowStart;
                try {
                    String[] parts = XmdsConfig.downloadStartWindow.split(":");
                    windowStart = new LocalDateTime().withTime(Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1]), 0, 0);
                } catch (Exception e) {
                    windowStart = new LocalDateTime().withTime(0, 0, 0, 0);
                }
                LocalDateTime windowEnd;
                try {
                    String[] parts = XmdsConfig.downloadEndWindow.split(":");
                    windowEnd = new LocalDateTime().withTime(Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1]), 0, 0);
                } catch (Exception e) {
                    windowEnd = new LocalDateTime().withTime(0, 0, 0, 0);
                }
                boolean inDownloadWindow;
                // Equal start and end, including both falling back to midnight, means always open.
                // When start is before end, now must lie strictly between them. Otherwise the
                // window wraps midnight: for 22:00–06:00, 23:00 and 03:00 are inside and 12:00 is
                // outside. In the wrapping case, both boundary times count as inside.
                if (windowStart.compareTo(windowEnd) == 0
                        || (windowStart.isBefore(windowEnd)
                        ? windowStart.isBefore(now) && now.isBefore(windowEnd)
                        : !windowEnd.isBefore(now) || !now.isBefore(windowStart))) {
                    XmdsConfig.downloadWindowStatus =
                            windowContext.getString(R.string.status_download_window);
                    inDownloadWindow = true;
                } else {
                    // Example: "Now: 12:00 not between 22:00 and 06:00".
                    DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("HH:mm");
                    XmdsConfig.downloadWindowStatus = "Now: " + formatter.print(now) + " not between "
                            + formatter.print(windowStart) + " and " + formatter.print(windowEnd);
                    inDownloadWindow = false;
                }

                if (inDownloadWindow) { // We can download files now
                    if (LicenceState.isLicensed((Context) syncer.context)) {
                        if (FileManager.isStorageWritable()) {

                            ((ArrayList) syncer.delFiles).clear();

                            try {
                                LicenceState.xmrHealth = ((Context) syncer.context)
                                        .getString(R.string.status_required_files_pending);
                                // rf.xml is fetched unless its stored checksum is unchanged
                                boolean processRequired =
                                        !(!Strings.isNullOrEmpty(LicenceState.statusText)
                                                && LicenceState.statusText
                                                .equalsIgnoreCase(LicenceState.extraText));

                                if (processRequired) {
                                    String remoteString =
                                            CmsReporter.getXmds((Context) syncer.context)
                                                    .getRequiredFiles();

                                    // Leaves xmrHealth at the pending status set above and skips
                                    // all file processing this cycle.
                                    if (remoteString.isEmpty()) {
                                        break requiredFilesCheck;
                                    }

                                    Files.write(
                                            remoteString.getBytes(),
                                            FileManager.getFile(
                                                    (Context) syncer.context,
                                                    "rf.xml"
                                            )
                                    );

                                    // Stored before populateFromXml, so if populating throws, the
                                    // next cycle reads rf.xml from disk rather than fetching it
                                    // again, provided statusText matches.
                                    LicenceState.extraText = RequiredFile.crc32Of(remoteString);

                                    syncer.populateFromXml(remoteString);

                                } else {
                                    DocumentBuilderFactory documentBuilderFactory =
                                            DocumentBuilderFactory
                                            .newInstance();
                                    DocumentBuilder documentBuilder =
                                            documentBuilderFactory
                                                    .newDocumentBuilder();

                                    // The FileManager instance is obtained before rf.xml is opened
                                    // from its storage.
                                    FileManager.getInstance((Context) syncer.context);
                                    FileInputStream fileInputStream = FileManager.openFile(
                                            (Context) syncer.context, "rf.xml");
                                    syncer.populateRequiredFiles(documentBuilder.parse(
                                            new InputSource(fileInputStream)
                                    ));
                                }

                                // Names of the files to keep in the library
                                ArrayList<String> keepFiles = new ArrayList<>();

                                // Free space is measured on the same storage the files are kept
                                // on: the configured path for external storage, or the app's files
                                // directory.
                                String requiredFileStorageDirectory;
                                if (XmdsConfig.externalStorage) {
                                    requiredFileStorageDirectory = XmdsConfig.fileStoragePath;
                                } else {
                                    requiredFileStorageDirectory =
                                            ((Context) syncer.context).getFilesDir().getPath();
                                }
                                StatFs permanentFileStorage = new StatFs(requiredFileStorageDirectory);
                                long freeStorage = permanentFileStorage.getAvailableBytes();

                                // Counts the files handed to a download queue in this pass.
                                int count = 0;
                                for (Iterator<RequiredFile> i =
                                             ((ArrayList<RequiredFile>) syncer.requiredFiles).iterator();
                                     i.hasNext(); ) {
                                    RequiredFile requiredFile = i.next();
                                    // State is refreshed before complete is read, so files
                                    // finished since the last cycle are not queued again.
                                    requiredFile.refreshState();

                                    if (!requiredFile.complete) {
                                        // are we big enough?
                                        long poolRequirement = requiredFile.expectedSize;

                                        // Free space is a running budget over this pass. Example:
                                        // with 500 MB free and two missing files of 300 MB and 250
                                        // MB, the first is queued and leaves 200 MB; the second is
                                        // logged as too large and skipped.
                                        if (poolRequirement > freeStorage) {
                                            String atomMessage = "Insufficient storage for " + requiredFile.fileName;
                                            ErrorReporter2.dispatchLog(
                                                    new LogWriter((Context) syncer.context,
                                                            1, "XFA:RequiredFiles",
                                                            atomMessage), true);
                                            // Skipped files are not added to keepFiles.
                                            continue;
                                        } else {
                                            // we reduce the freeStorage that is available
                                            freeStorage -= requiredFile.expectedSize;

                                            // We need to download this file.
                                            try {
                                                // XLF-extension, resource and widget files go
                                                // through DownloadTask on the XMDS request queue;
                                                // all other files are sent as XmdsTask on the file
                                                // queue.
                                                if (requiredFile.useXlfExtension
                                                        ||
                                                        requiredFile.type.equalsIgnoreCase(
                                                                "resource"
                                                        )
                                                        || requiredFile.isWidget()) {
                                                    DownloadTask downloadTask =
                                                            new DownloadTask(
                                                                    (Context) syncer.context, requiredFile);
                                                    ErrorReporter2.submitXmdsRequest(downloadTask);
                                                } else {
                                                    ErrorReporter2.submitFileTask(
                                                            new XmdsTask(
                                                                    (Context) syncer.context, requiredFile, 0));
                                                }
                                                // Incremented only when submission did not throw.
                                                count++;
                                            } catch (DownloadException atomException) {
                                                ErrorReporter2.dispatchLog(
                                                        new LogWriter((Context) syncer.context,
                                                                2, "XFA:RequiredFiles",
                                                                atomException.getMessage()), true);
                                                // A file whose submission failed is left out of
                                                // keepFiles. Its expected size has already been
                                                // taken from the free-space budget.
                                                continue;
                                            }
                                        }
                                    }

                                    // Reached by complete files and by files queued for download.
                                    keepFiles.add(requiredFile.fileName);
                                }

                                // Example: "Need to download 2 out of 5 files".
                                String payload = "Need to download "
                                        + count
                                        + " out of "
                                        + ((ArrayList) syncer.requiredFiles).size()
                                        + " files";

                                ErrorReporter2.dispatchLog(
                                        new LogWriter(
                                                (Context) syncer.context,
                                                2,
                                                "XFA:RequiredFiles", payload), true
                                );

                                // The media list receives every required file, including those
                                // skipped for space or failed submission.
                                FileManager.setMediaList((ArrayList) syncer.requiredFiles);

                                // Up to date when rf.xml was fetched this cycle; skipped when the
                                // stored copy was reused.
                                if (processRequired) {
                                    LicenceState.xmrHealth = ((Context) syncer.context)
                                            .getString(R.string.cms_status_schedule_utd);
                                } else {
                                    LicenceState.xmrHealth = ((Context) syncer.context)
                                            .getString(R.string.status_skipped);
                                }

                                // The inventory is reported before tidying. A tidy failure is
                                // logged on its own, so the health status set above stays in
                                // place.
                                FileManager.reportInventory((Context) syncer.context);

                                try {
                                    FileManager.tidyLibrary((Context) syncer.context,
                                            keepFiles, (ArrayList) syncer.delFiles, false);
                                } catch (Exception e) {
                                    ErrorReporter2
                                            .dispatchLog(
                                                    new LogWriter((Context) syncer.context,
                                                            "XFA:RequiredFiles",
                                                            "Unable to tidy the library. " + e
                                                                    .getMessage()), true);
                                }

                                keepFiles
                                        .clear();
                            } catch (XmdsFaultException xfe) {
                                String message = xfe.faultMessage;
                                ErrorReporter2
                                        .dispatchLog(
                                                new LogWriter((Context) syncer.context,
                                                        "XFA:RequiredFiles",
                                                        message), true);
                                LicenceState.xmrHealth = "SOAP " +
                                        ((Context) syncer.context)
                                                .getString(R.string.status_error);
                            } catch (Exception e) {
                                String message = e.getMessage();
                                ErrorReporter2
                                        .dispatchLog(
                                                new LogWriter((Context) syncer.context,
                                                        2, "XFA:RequiredFiles",
                                                        message), true);
                                LicenceState.xmrHealth = ((Context) syncer.context)
                                        .getString(R.string.status_error);
                            }
                        } else {
                            LicenceState.xmrHealth = ((Context) syncer.context)
                                    .getString(R.string.status_storage_not_available);
                        }
                    } else {
                        LicenceState.xmrHealth = ((Context) syncer.context)
                                .getString(R.string.cms_status_not_licenced);
                    }
                } else {
                    // not in the download window
                    LicenceState.xmrHealth = getApplicationContext()
                            .getString(R.string.status_required_files_pending);
                }
            }

            // Posted whenever nothing is pending, including cycles where the download window or
            // licence prevented any processing.
            if (FileManager.getPendingCount() <= 0) {
                EventBus.getDefault().post(new XmdsFullyProvisionedEvent());
            }

            try {
                Context faultsContext = getApplicationContext();

                // The prune result only affects logging; faults are saved whether or not any
                // remain.
                if (!FaultManager.pruneExpiredAndHasFaults()) {
                    tag("ReportFaults").debug("No faults currently recorded");
                }
                FaultManager.getInstance().save(faultsContext);

                XmdsBase xmds = CmsReporter.getXmds(faultsContext);
                // Faults are sent only to XMDS version 6 or later, as a JSON array of the current
                // fault values.
                if (xmds.getVersion() >= 6) {
                    if (!xmds.checkFile(
                            FaultManager.getInstance().gson.toJson(
                                new ArrayList<>(FaultManager.getInstance().faults.values())))) {
                        tag("ReportFaults").error("XMDS returned false when reporting faults.");
                    }
                }
            } catch (Exception e) {
                tag("ReportFaults").error(e.getMessage());
            }

            // Criteria values are refreshed only while CriteriaManager is locked.
            if (CriteriaManager.getInstance().locked) {
                tag("XFA:XmdsService").verbose("onHandleIntent: weather criteria needed");
                Context weatherContext = getApplicationContext();
                tag("GetWeather").verbose("start");
                try {
                    CriteriaManager criteriaManager = CriteriaManager.getInstance();
                    tag("CriteriaManager").verbose("clearExpired");
                    ((HashMap) criteriaManager.storage).entrySet()
                            .removeIf(new FaultPredicate(1));

                    XmdsBase xmds = CmsReporter.getXmds(weatherContext);

                    String criteria = null;
                    // Only XMDS version 7 or later is asked. Its response must be a JSON object;
                    // otherwise the constructor throws and the outer catch skips every key.
                    if (xmds.getVersion() >= 7) {
                        criteria = xmds.getDisplayId();

                        JSONObject json = new JSONObject(criteria);

                        Iterator<String> it = json.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            try {
                                // The second argument is collectInterval divided by 1000, for
                                // example 60000 gives 60. A key whose value cannot be read is
                                // logged and the loop continues with the next key.
                                CriteriaManager.getInstance().putValue(
                                        key,
                                        XmdsConfig.collectInterval / 1000,
                                        json.getString(key)
                                );
                            } catch (JSONException e) {
                                tag("GetWeather").error(
                                        "start: invalid key %s in weather response", key);
                            }
                        }
                    }
                } catch (Exception e) {
                    tag("GetWeather").error(e.getMessage());
                }
            } else {
                tag("XFA:XmdsService").verbose("onHandleIntent: weather criteria not needed");
            }

            // Submit stats
            Context isContext = getApplicationContext();
            StatsDispatcher sc = new StatsDispatcher(isContext);
            // Xibo.isEnabled() is checked again before each dispatch; the stats and logs run on
            // the XMDS executor, not this thread.
            if (Xibo.isEnabled()) {
                ErrorReporter2.instance.xmdsExecutor.execute(sc);
            }

            // Dispatch any accumulated logs
            Context logsContext = getApplicationContext();
            LogDispatcher logDispatcher = new LogDispatcher();
            logDispatcher.context = logsContext;
            if (Xibo.isEnabled()) {
                ErrorReporter2.instance.xmdsExecutor.execute(logDispatcher);
            }

            // Submit current status
            Context statusContext = getApplicationContext();
            MemoryInfo result = MemoryInfo.getFullReport(getApplicationContext());
            XmdsTask statusTask = new XmdsTask(2);
            statusTask.context = statusContext;
            try {
                // If building the JSON fails, the error is logged and the task is still submitted
                // with its payload unset.
                statusTask.payload = result.toJson().toString();
            } catch (Exception e) {
                String message = e.getMessage();
                ErrorReporter2.dispatchLog(
                        new LogWriter(statusContext,
                                2, "XFA:StatusUpdateDispatch", message), true);
            }
            ErrorReporter2.submitXmdsTask(statusTask);
        } else {
            // Reached when backing off or when XMR is inactive; cached content is loaded instead
            // of syncing.
            LicenceState.xmrDetail = getApplicationContext()
                    .getString(R.string.status_cms_not_active);
            LicenceState.xmrHealth = getApplicationContext()
                    .getString(R.string.status_cms_not_active);

            syncer.loadFromCache();
        }

        Context maContext = getApplicationContext();
        // Runs synchronously on this worker thread after both branches, but not after the early
        // returns above.
        new androidx.emoji2.text.ImpressionRetryTask(maContext, 1).run();

        tag("XFA:XmdsService").debug(
                "onHandleIntent: XMDS intent completed at %s. There are %s HTTP client " +
                        "connections in the pool and %s idle.",
                new DateTime(),
                LicenceState.httpClient.connectionPool().connectionCount(),
                LicenceState.httpClient.connectionPool().idleConnectionCount()
                );
    }
}
