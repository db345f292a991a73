package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.util.Date;
import java.util.zip.CRC32;

import org.joda.time.LocalDateTime;

import app.scheduling.FileManager;
import app.quavalor.CommonUtils;

/**
 * One file the CMS says the player needs; refreshState derives the local name and download state
 * from the type.
 */
public final class RequiredFile {
    /* Context */
    final public Context context;

    public String alternateName;
    public Boolean isRequired = false;
    public Boolean complete = false;
    public Boolean useXlfExtension = false;

    public String type;
    public String mediaId;
    public int layoutId;
    public String regionId;
    public int widgetId;

    public String sourceUrl;
    public String checksumType;
    public String md5;
    public Date checkedAt;
    public String fileName;

    public long partialSize = 0;
    public long expectedSize;
    /**
     * Default chunk limit; layouts override it with their full expected size.
     */
    public long maxLength = 1024000;

    public int lastUpdateSeconds;
    public int maxAgeMinutes;

    public RequiredFile(Context context) {
        this.context = context;
    }

    /**
     * Returns the unsigned CRC32 as decimal text, or an empty string on failure.
     */
    public static String crc32Of(String input) {
        try {
            CRC32 crc32 = new CRC32();
            crc32.update(input.getBytes());

            return "" + crc32.getValue();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lowercase hex MD5 of the file contents; an empty string on read failure never equals a real
     * hash.
     */
    public static String md5Of(File input) {
        try {
            HashCode hc = Files.asByteSource(input).hash(Hashing.md5());
            return hc.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public final boolean isWidget() {
        return this.type.equalsIgnoreCase("widget");
    }

    public final boolean isFresh() {
        File file = FileManager.getFile(this.context, this.fileName);
        // Fresh means modified within the last maxAgeMinutes.
        return file.exists() && file.lastModified() > new LocalDateTime().minusMinutes(this.maxAgeMinutes).toDateTime().getMillis();
    }

    /**
     * Refresh state
     */
    public final void refreshState() {
        // The checked time is the current time
        this.checkedAt = new Date();

        // Different behavior for different types
        switch (this.type) {
            case "layout":
                // Layout files
                // Add .xlf to the file name unless useXlfExtension is set.
                if (!this.useXlfExtension) {
                    // The flag's effect is inverted from its name: .xlf is appended only when it
                    // is false.
                    this.fileName = CommonUtils.appendTwoStrings(new StringBuilder(), this.fileName, ".xlf");
                }

                this.maxLength = this.expectedSize;

                break;
            case "media":
                break;
            case "widget":
                // Widget files
                this.fileName = CommonUtils.appendIntAndString(new StringBuilder(), this.widgetId, ".json");
                break;
            case "resource":
                // Fetched resource files
                this.fileName = CommonUtils.appendTwoStrings(new StringBuilder().append(this.layoutId).append("_").append(this.regionId).append("_"), this.mediaId, ".html");
                // A fixed size is set here because resource size is not known in advance.
                this.expectedSize = 1000;
                break;
            case "dependency":
                // Dependency files
                break;
            default:
                // Unknown types skip all file checks.
                this.complete = true;
                return;
        }

        // Check to see if the file exists
        File check = FileManager.getFile(this.context, this.fileName);

        if (! check.exists()) {
            // File doesn't exist
            this.complete = false;
            this.partialSize = 0;
        } else {
            // File does exist
            if (this.type.equals("resource")) {
                // Resources are always stored based on the modified date rather than MD5
                if (check.lastModified() > this.lastUpdateSeconds * 1000L) {
                    this.complete = true;
                } else {
                    this.partialSize = 0;
                    this.complete = false;
                }

                // Don't process any further
                return;
            } else if (this.type.equalsIgnoreCase("widget")) {
                // Widgets are also stored by modified date
                if (check.lastModified() > new LocalDateTime().minusMinutes(this.maxAgeMinutes).toDateTime().getMillis()) {
                    this.complete = true;
                } else {
                    this.partialSize = 0;
                    this.complete = false;
                }

                // Don't process any further
                return;
            }

            // There is already something where we expect it to be
            // Check the md5 of the found file (check)
            FileManager fileManager = FileManager.getInstance(this.context);
            // Compares with the cached checksum map, not by hashing the file again.
            String local = (String) fileManager.checksums.get(this.fileName);
            if (local == null) {
                local = "";
            }

            // A missing cached checksum becomes an empty string, which never matches, so the file
            // is handled as changed.
            if (!this.md5.equalsIgnoreCase(local)) {
                // File exists, but the MD5 doesn't match.
                fileManager.remove(this.fileName);

                // What about partial files (such as media)
                // If the file is less than the expected file size and
                // the file was modified recently then take that as the partial length.
                // Otherwise delete the file and start again
                if (check.length() < this.expectedSize
                        && check.lastModified() > (this.checkedAt.getTime() - 8640000L)
                        && (this.type.equals("media") || this.type.equalsIgnoreCase("dependency"))) {
                    this.partialSize = check.length();
                } else {
                    check.delete();
                    this.partialSize = 0;
                }

                this.complete = false;
            } else {
                this.complete = true;
            }
        }
    }
}
