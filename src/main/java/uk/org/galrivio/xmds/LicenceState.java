/*
 * Keeps process-wide licence, installation, version and xmr state in static volatile fields,
 * loading them lazily from a private SharedPreferences file and writing changes back to it.
 * Getters fill a cached field from preferences on first use, treating zero, null or empty as "not
 * loaded yet", and setters update the field and persist it. checkLicence combines the stored
 * LICENSED flag with a trial window counted from the first recorded install date, while
 * isTrialExpired counts a grace window from the last licence check that setLicensed stores. An RSA
 * key pair is generated or restored once and kept serialised in preferences, and two clock helpers
 * push a corrected time to the device controller when the local clock looks wrong.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Calendar;
import java.util.Date;

import okhttp3.OkHttpClient;

import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.base.BaseSingleFieldPeriod;

import app.stat.LogWriter;
import app.device.DeviceBase;
import app.device.DeviceUtils;
import org.joda.time.format.DateTimeFormatter;
import licensing.LicenceException;
import uk.org.galrivio.log.Log2;
import xmds.XmdsBase;

public abstract class LicenceState {

    /**
     * Boxed flag that setXmrActive, isRegistered and getXmrActive all unbox, so it must stay
     * non-null; the static block starts it at false.
     */
    public static volatile Boolean xmrActive;
    public static volatile int xmrFailCount;
    /**
     * Null means the value has not been read from preferences yet; checkLicence loads it on first
     * call and setLicensed overwrites it.
     */
    public static volatile Boolean licensed;
    public static volatile String licenceLabel;
    /**
     * Zero means "not loaded": getLicenceMode then reads LICENCE_MODE with a default of 1, so a
     * stored 0 is read again on every call.
     */
    public static volatile int licenceMode;
    public static volatile String tokenText;
    /**
     * Zero means unknown, which makes getXmdsVersion read preferences and then query the server.
     */
    public static volatile int xmdsVersion;
    public static volatile String packageName;
    public static volatile Date installDate;
    /**
     * Zero means not yet looked up; a failed lookup stores -1, so getVersionCode does not retry
     * it.
     */
    public static volatile int versionCode;
    public static volatile int xmrCounter;
    public static volatile boolean flag;
    public static volatile String xmrHealth;
    public static volatile String xmrStatus;
    public static volatile String xmrDetail;
    public static volatile String xmrState;
    /**
     * Holds only the first character of the package versionName, so "3.1.2" is stored as "3"; both
     * getVersionCode and getVersionName fill it.
     */
    public static volatile String majorVersion;
    public static volatile String statusText;
    public static volatile LocalDateTime activityTime;
    /**
     * Cached key pair, filled once by ensureRsaKeyPair from storage or by generating a new one.
     */
    public static volatile KeyPair xmrKeyPair;
    public static volatile String installationId;
    public static volatile String installationName;
    public static volatile String extraText;
    public static volatile String auxText;
    public static volatile String lastError;
    public static volatile int retryCount;

    /**
     * Single HTTP client shared by every user of this class, created once in the static block.
     */
    public final static OkHttpClient httpClient;
    /**
     * Trial length in days, counted from the install date by checkLicence and getTrialDaysLeft.
     */
    private final static int maxTrialDays = 14;
    /**
     * Grace length in days, counted from the last licence check by isTrialExpired.
     */
    private final static int maxGraceDays = 30;

    static {
        xmrActive = false;
        xmrFailCount = 0;
        // Left null rather than false so that the first checkLicence call reads the persisted
        // value.
        licensed = null;
        licenceLabel = "";
        licenceMode = 0;
        flag = false;
        xmrStatus = "Not Active";
        xmrDetail = "Not Active";
        xmrHealth = "Not Active";
        xmrState = "Initialised";
        statusText = "";
        tokenText = "";
        extraText = "";
        auxText = "";
        xmrCounter = 0;
        packageName = "";

        httpClient = new OkHttpClient();
    }

    /**
     * Uses custom logic to ensure the date and time are sensible. If not, it attempts to recover.
     * @param context The application context.
     */
    public static void assertSensibleDateTime(Context context) {
        // A fixed reference moment; any local clock earlier than it is treated as never having
        // been set.
        LocalDateTime dateAssert = XmdsConfig.dateTimeFormat.parseLocalDateTime("2024-01-01 00:00:00");
        if (new LocalDateTime().isBefore(dateAssert)) {
            Log2.tag("Installation").error("assertSensibleDateTime: Not sensible");
            // The fallback time is the last licence check. When none was ever stored it is the
            // epoch, so the checks below fail and the clock is left alone.
            LocalDateTime lastActiveDateTime = new org.joda.time.LocalDateTime(getLastLicenseCheck(context));
            // Only moves the clock forward, and only to a stored time that is itself later than
            // the reference moment.
            if (new LocalDateTime().isBefore(lastActiveDateTime)) {
                if (lastActiveDateTime.isAfter(dateAssert)) {
                    Log2.tag("Installation").error("assertSensibleDateTime: Setting to last activity date");
                    // The time is applied through the device controller rather than set directly.
                    DeviceBase deviceUtils = DeviceUtils.getController(context);
                    deviceUtils.setActivityTime(lastActiveDateTime);
                }
            }
        }
    }

    public static int getXmrCounter() {
        return xmrCounter;
    }

    /**
     * Obtains the date when the package was installed or last updated.
     * @return The last update time as a long.
     */
    public static long getLastUpdateTime(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // Prefers the last update time and falls back to the first install time when that is
            // zero; a missing package yields 0.
            long installTime = info.lastUpdateTime;
            if (installTime == 0)
                installTime = info.firstInstallTime;
            return installTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Checks whether the player is licensed or, when asked to, still within its trial period.
     * @return True, if licensed or in trial, otherwise false.
     */
    public static synchronized Boolean checkLicence(Context context, boolean showStatus) {
        // Lazy load; synchronized, so concurrent first callers read preferences only once.
        if (licensed == null) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            licensed = settings.getBoolean("LICENSED", false);
        }
        if (licensed) {
            licenceLabel = "full";
            return true;
        }
        // Without showStatus the trial is not considered and licenceLabel keeps whatever the
        // previous call set.
        if (!showStatus)
            return false;
        licenceLabel = "";
        // Trial end is the install date plus maxTrialDays. An install at 10:00 on day D stays in
        // trial until 10:00 on day D+14.
        Calendar c = Calendar.getInstance();
        c.setTime(getInstallDate(context));
        c.add(Calendar.DATE, maxTrialDays);
        if (c.getTime().after(new Date())) {
            licenceLabel = "trial";
            return true;
        }
        return false;
    }

    public static int getVersionCode(Context context) {
        if (versionCode == 0) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Both version getters fill majorVersion and versionCode together, so whichever
                // runs first caches both.
                majorVersion = packageInfo.versionName.substring(0, 1);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // On failure the sentinel -1 is cached, so later calls return -1 without asking
                // the package manager again.
                ErrorReporter2.dispatchLog(new LogWriter(context, "Installation", "Unable to get version code"), true);
                majorVersion = "Unknown";
                versionCode = -1;
            }
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        // Loads only when majorVersion is null; the catch below sets the name to "Unknown" but
        // leaves versionCode unchanged.
        if (majorVersion == null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                majorVersion = packageInfo.versionName.substring(0, 1);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                ErrorReporter2.dispatchLog(new LogWriter(context, "Installation", "Unable to get version name"), true);
                majorVersion = "Unknown";
            }
        }
        return majorVersion;
    }

    /**
     * Updates the cache and persists it with apply, which writes to disk asynchronously.
     */
    public static void setXmdsVersion(Context context, int version) {
        xmdsVersion = version;
        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("XMDS_VERSION", xmdsVersion);
        editor.apply();
    }

    public static int getLicenceMode(Context context) {
        // A licenceMode of 0 triggers a load; the default of 1 applies when nothing is stored.
        if (licenceMode == 0) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            licenceMode = settings.getInt("LICENCE_MODE", 1);
        }
        return licenceMode;
    }

    public static void setLicenceMode(Context context, int mode) {
        licenceMode = mode;
        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LICENCE_MODE", licenceMode);
        // Uses commit, which blocks until the value is written, unlike the apply used by
        // setXmdsVersion.
        editor.commit();
    }

    /**
     * Synchronized so concurrent first callers agree on one date. The first call with no stored
     * stamp records the current time, so the trial starts at that call.
     */
    public static synchronized Date getInstallDate(Context context) {
        if (installDate == null) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            long installStamp = settings.getLong("INSTALL_DATE", 0);
            if (installStamp <= 0) {
                installDate = new Date();
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("INSTALL_DATE", installDate.getTime());
                editor.apply();
            } else
                installDate = new Date(installStamp);
        }
        return installDate;
    }

    /**
     * Returns the epoch (0 ms) when no check has ever been recorded.
     */
    public static Date getLastLicenseCheck(Context context) {
        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        return new Date(settings.getLong("LAST_LICENSE_CHECK", 0));
    }

    /**
     * Synchronized method of ensuring the RSA KeyPair is in place, and, if necessary, accessing the
     * pre-generated RSA Privte Key from storage. Generates Key if necessary.
     */
    public static synchronized void ensureRsaKeyPair(Context context) throws IOException, NoSuchAlgorithmException {
        // Returns at once once a pair is cached, so the key is loaded or generated only once per
        // process.
        if (xmrKeyPair != null) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        // An empty default marks "no key stored yet" and leads to generating a new 2048-bit pair.
        String keyString = settings.getString("xmrKey", "");
        if (Strings.isNullOrEmpty(keyString)) {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            xmrKeyPair = keyGen.generateKeyPair();
            saveXmrKey(settings);
        } else {
            try {
                // The stored value is a Java-serialised KeyPair in Base64; flag 0 is
                // Base64.DEFAULT.
                byte[] raw = Base64.decode(keyString, 0);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(raw);
                xmrKeyPair = (KeyPair) new ObjectInputStream(byteArrayInputStream).readObject();
            } catch (Exception e) {
                ErrorReporter2.dispatchLog(new LogWriter(context, 2, "setXmrKey", "Existing RSA key is corrupt, generating a new key. " + e.getMessage()), true);
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                keyGen.initialize(2048);
                xmrKeyPair = keyGen.generateKeyPair();
                saveXmrKey(settings);
            }
        }
    }

    /**
     * Serialises whatever xmrKeyPair currently holds, so it must be called only after the field is
     * set; its callers run inside synchronized ensureRsaKeyPair.
     */
    public static void saveXmrKey(SharedPreferences settings) throws IOException {
        // save the object to ByteArrayOutputStream
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        new ObjectOutputStream(byteArrayOutputStream).writeObject(xmrKeyPair);

        // DEFAULT encoding inserts line breaks, which the DEFAULT decode in ensureRsaKeyPair
        // accepts.
        String string = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        settings.edit().putString("xmrKey", string).apply();
    }

    /**
     * Any failure from loading or generating the pair is logged twice, once with the exception
     * class and once with its message, and then rethrown as LicenceException.
     */
    public static RSAPrivateKey getXmrPrivateKey(Context context) throws LicenceException {
        try {
            ensureRsaKeyPair(context);
            return (RSAPrivateKey) xmrKeyPair.getPrivate();
        } catch (Exception e) {
            ErrorReporter2.dispatchLog(
                    new LogWriter(context, 1, "getXmrPrivateKey", "Key Pair generation failure. " + e.getClass().getCanonicalName()),
                    true
            );
            ErrorReporter2.dispatchLog(
                    new LogWriter(context, 2, "getXmrPrivateKey", e.getMessage()),
                    true
            );
            throw new LicenceException("Cannot get Private RSA Key");
        }
    }

    public static String getXmrPublicKey(Context context) throws LicenceException {
        try {
            ensureRsaKeyPair(context);
            // getEncoded gives the standard X.509 form of the RSA public key, returned as Base64
            // text with line breaks.
            byte[] encoded = xmrKeyPair.getPublic().getEncoded();
            return Base64.encodeToString(encoded, Base64.DEFAULT);
        } catch (Exception e) {
            ErrorReporter2.dispatchLog(
                    new LogWriter(context, 1, "getXmrPubKeyString", "Key Pair generation failure. " + e.getClass().getCanonicalName()),
                    true
            );
            ErrorReporter2.dispatchLog(
                    new LogWriter(context, 2, "getXmrPubKeyString", e.getMessage()),
                    true
            );
            throw new LicenceException("Cannot get Public RSA Key");
        }
    }

    /**
     * Updates the cache and commits INSTALLATION synchronously.
     */
    public static synchronized void setInstallationId(Context context, String installationId) {
        LicenceState.installationId = installationId;
        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("INSTALLATION", LicenceState.installationId);
        editor.commit();
    }

    /**
     * Same value as getXmrActive but unboxed to a primitive.
     */
    public static synchronized boolean isRegistered() {
        return xmrActive;
    }

    public static synchronized Boolean getXmrActive() {
        return xmrActive;
    }

    /**
     * Tracks consecutive failures: three false calls take xmrFailCount to 3, and one true call
     * resets it to 0. A null argument throws when it is unboxed.
     */
    public static synchronized void setXmrActive(Boolean active) {
        xmrActive = active;
        if (xmrActive) {
            xmrFailCount = 0;
        } else {
            xmrFailCount++;
        }
    }

    /**
     * Sets the activity time from the server date and time when it differs from the local clock
     * by more than 3 minutes.
     * @param ctx The application context.
     * @param serverDateTime The server date and time string.
     */
    public static void syncClockWithServer(Context ctx, String serverDateTime, DateTimeFormatter metrics) {
        // A null or empty server time leaves the clock unchanged; a non-empty string must match
        // the formatter, or parsing throws.
        if (!Strings.isNullOrEmpty(serverDateTime)) {
            LocalDateTime currentDateTime = new LocalDateTime();
            LocalDateTime dateFromString = metrics.parseLocalDateTime(serverDateTime);
            // A gap of more than 3 whole minutes triggers the change. Local 10:00 against server
            // 10:05 gives 5, so the clock is set; a gap of exactly 3 is not.
            if (Math.abs(Minutes.minutesBetween(currentDateTime, dateFromString).getMinutes()) > 3) {
                DeviceBase deviceUtils = DeviceUtils.getController(ctx);
                deviceUtils.setActivityTime(dateFromString);
            }
        }
    }

    public static int getTrialDaysLeft(Context ctx) {
        Date today = new Date();
        // Elapsed days are truncated by integer division and the result is clamped at zero.
        // Installed 36 hours ago gives 1 day, so 13 are left; after 20 days the result is 0.
        return Math.max(0, maxTrialDays - (int)((today.getTime() - LicenceState.getInstallDate(ctx).getTime()) / 86400000));
    }

    /**
     * True once the last licence check plus maxGraceDays is at or before now; with no recorded
     * check the epoch base makes it true.
     */
    public static synchronized boolean isTrialExpired(Context ctx) {
        Date today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(LicenceState.getLastLicenseCheck(ctx));
        c.add(Calendar.DATE, maxGraceDays);
        return !c.getTime().after(today);
    }

    /**
     * Fetches the XMDS version.
     * The version is queried from the CMS when it is not yet known, or in debug mode when asked to.
     * @param context The application context.
     * @param checkForConfigChange Query the version again in debug mode.
     * @return The XMDS version.
     */
    public static int getXmdsVersion(Context context, boolean checkForConfigChange) {
        // Tries the cached field, then preferences, and only then the server.
        if (xmdsVersion == 0) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            xmdsVersion = settings.getInt("XMDS_VERSION", 0);
        }
        if (xmdsVersion == 0 || (XmdsConfig.debugMode && checkForConfigChange)) {
            // Queries the server at xmdsUrl plus "?what"; only a positive answer is stored, so a
            // failed query leaves the version at 0 and it is asked again next time.
            int base = XmdsBase.fetchIntValue(context, XmdsConfig.xmdsUrl + "?what", false);
            if (base > 0)
                setXmdsVersion(context, base);
        }
        return xmdsVersion;
    }

    /**
     * Always includes the trial window, so the result is also true while in trial.
     */
    public static synchronized Boolean isLicensed(Context context) {
        return checkLicence(context, true);
    }

    /**
     * With updateCheckDate false the grace-window base used by isTrialExpired stays as it was.
     */
    public static synchronized void setLicensed(Context context, boolean licensed, boolean updateCheckDate) {
        LicenceState.licensed = licensed;
        Date now = new Date();
        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("LICENSED", licensed);
        if (updateCheckDate) {
            editor.putLong("LAST_LICENSE_CHECK", now.getTime());
        }
        editor.apply();
    }

    public static String getPackageName(Context context) {
        // Caches the package name on first use; an empty cached value is looked up again.
        if (Strings.isNullOrEmpty(LicenceState.packageName)) {
            LicenceState.packageName = context.getPackageName();
        }
        return LicenceState.packageName;
    }

    public static String getLicenceLabel() {
        return LicenceState.licenceLabel;
    }

    public static String getXmrStatus() {
        return LicenceState.xmrStatus;
    }

    public static String getXmrHealth() {
        return LicenceState.xmrHealth;
    }

    public static String getXmrDetail() {
        return LicenceState.xmrDetail;
    }

    /**
     * Built from xmrState, not from the statusText field.
     */
    public static String getStatusText() {
        return "Normal: " + xmrState;
    }
}
