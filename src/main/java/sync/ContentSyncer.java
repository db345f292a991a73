/*
 * Reads the CMS's required files XML into RequiredFile objects, from a string or from the rf.xml
 * that FileManager stores, and builds the status screen and licence texts. populateRequiredFiles
 * is the shared step: it clears and refills requiredFiles and records each layoutCode in
 * FileManager's fileErrors map. loadFromCache then refreshes every file's state and hands the list
 * to FileManager.setMediaList. The status text reads XmdsConfig, LicenceState and the sync status
 * of displayManager.
 */
package sync;

import android.content.Context;

import com.signage.lab.R;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.scheduling.DisplayManager;
import app.scheduling.FileManager;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.RequiredFile;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Builds the texts of the player's status (info) screen, and holds the required files list that
 * the CMS sends (RequiredFiles, kept as rf.xml).
 */
public final class ContentSyncer {
    public final Context context;
    public final DisplayManager displayManager;
    public final ArrayList<RequiredFile> requiredFiles = new ArrayList<>();
    /** Names of library files to delete on the next tidy. */
    public final ArrayList<String> delFiles = new ArrayList<>();

    public ContentSyncer(Context context, DisplayManager displayManager) {
        this.context = context;
        this.displayManager = displayManager;
    }

    public ContentSyncer(Context context) {
        this(context, null);
    }

    /**
     * Parses with a fresh DOM builder; a parse error propagates to the caller and leaves
     * requiredFiles untouched, since populateRequiredFiles runs only after a successful parse.
     */
    public void populateFromXml(String xml) throws Exception {
        this.populateRequiredFiles(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))));
    }

    /**
     * Fills requiredFiles from the file elements of the document; types other than media, layout,
     * resource, widget and dependency are left out.
     */
    public void populateRequiredFiles(Document document) {
        // Clearing first makes each call replace the list rather than add to it, so loading the
        // same document twice does not duplicate entries.
        this.requiredFiles.clear();
        NodeList files = document.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            Element element = (Element) files.item(i);
            String type = element.getAttribute("type");
            // matches needs the whole type to be one of these names, so a type such as
            // "mediafile", or an element with no type attribute, is skipped.
            if (!type.matches("media|layout|resource|widget|dependency")) {
                continue;
            }
            RequiredFile file = new RequiredFile(this.context);
            file.type = type;
            file.alternateName = element.getAttribute("alternateName");
            file.fileName = element.getAttribute("fileName");
            file.md5 = element.getAttribute("md5");
            // A missing numeric attribute becomes 0; a non-numeric one throws
            // NumberFormatException and stops the loop with the earlier files already added.
            file.expectedSize = number(element, "expectedSize");
            file.sourceUrl = element.getAttribute("sourceUrl");
            file.checksumType = element.getAttribute("checksumType");
            // The long is narrowed by a cast, so a value outside int range wraps rather than
            // failing.
            file.layoutId = (int) number(element, "layoutId");
            file.regionId = element.getAttribute("regionId");
            file.mediaId = element.getAttribute("mediaId");
            file.widgetId = (int) number(element, "widgetId");
            file.lastUpdateSeconds = (int) number(element, "lastUpdateSeconds");
            file.maxAgeMinutes = (int) number(element, "maxAgeMinutes");
            file.useXlfExtension = Boolean.parseBoolean(element.getAttribute("useXlfExtension"));
            // Keyed by code, so a later file with the same layoutCode overwrites the earlier
            // layout id.
            if (element.hasAttribute("layoutCode")) {
                // the layout codes that navigation actions name
                FileManager.getInstance(this.context).fileErrors.put(element.getAttribute("layoutCode"), file.layoutId);
            }
            this.requiredFiles.add(file);
        }
    }

    /**
     * Reads an attribute as a long: absent or empty gives 0, and expectedSize="2048" gives 2048.
     */
    private static long number(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    /**
     * Without the CMS, the required files come from the rf.xml of the last successful call.
     */
    public void loadFromCache() {
        // Any failure, such as a missing rf.xml or malformed XML, returns before the refresh and
        // setMediaList below, so FileManager's media list is left as it was.
        try {
            this.populateRequiredFiles(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(FileManager.getFile(this.context, "rf.xml")));
        } catch (Exception e) {
            // no list stored yet
            return;
        }
        // Each file refreshes its state before the list is handed to FileManager.
        for (RequiredFile file : this.requiredFiles) {
            file.refreshState();
        }
        FileManager.setMediaList(this.requiredFiles);
    }

    /**
     * Same text as getStatusReport.
     */
    public String getStatusText() {
        return this.getStatusReport();
    }

    /**
     * One label and value per line, joined with newlines.
     */
    public String getStatusReport() {
        return "CMS: " + XmdsConfig.serverAddress
                + "\nDisplay: " + XmdsConfig.getDisplayName()
                + "\nHardware key: " + XmdsConfig.hardwareKey
                + "\nVersion: " + LicenceState.getVersionName(this.context)
                + "\nStatus: " + LicenceState.getStatusText()
                + "\nXMR: " + LicenceState.getXmrStatus()
                + "\nSchedule: " + LicenceState.getXmrDetail()
                + "\nRequired files: " + LicenceState.getXmrHealth()
                + "\nStorage: " + XmdsConfig.fileStoragePath
                + "\nSync: " + this.displayManager.getSyncStatus();
    }

    /**
     * Unlicensed is checked before trial; a trial puts its days left into the localized format
     * string, and a licensed non-trial player gets the empty string, meaning no message.
     */
    public String getLicenceErrorMessage() {
        if (!LicenceState.isLicensed(this.context)) {
            return this.context.getString(R.string.licence_dialog_currentstate_not_licenced);
        }
        if (LicenceState.licenceLabel.equals("trial")) {
            return String.format(this.context.getString(R.string.licence_dialog_currentstate_trial), LicenceState.getTrialDaysLeft(this.context));
        }
        return "";
    }
}
