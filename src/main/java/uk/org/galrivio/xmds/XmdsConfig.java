/*
 * Holds the player's runtime configuration as public static volatile fields, which loadSettings
 * fills from SharedPreferences through type-tolerant read helpers. While reloading, loadSettings
 * compares old and new values for the server, XMR, collect interval, screenshot interval, storage
 * path and sync settings, and posts EventBus events so that listeners can reconfigure. It reads
 * only once unless force is true. Two setters write the hardware key and the default display name
 * back to the default SharedPreferences. The remaining methods derive values from the current
 * fields: the config hash, the action bar intent, the tags JSON, the upgrade window check, the
 * sync role and the video decoder choices.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import app.device.DeviceUtils;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import events.XmdsAlarmEvent;
import events.ScreenShotIntervalEvent;
import events.ScreenShotRequestEvent;
import events.ScreenShotSettingsEvent;
import events.ServerChangedEvent;
import events.StoragePathChangedEvent;
import events.SyncConfigureEvent;
import events.XmrReconfigureEvent;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.Log2;

/**
 * Declared abstract and holding only static members, so all of this state is shared process-wide
 * through the class itself rather than through instances.
 */
public abstract class XmdsConfig {
    /**
     * Formatter for timestamps in year-month-day, 24-hour form; the methods of this class do not
     * use it.
     */
    public static final DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");


    /**
     * Volatile makes each single write visible to other threads, but a reader can still see a mix
     * of old and new fields while loadSettings is running.
     */
    public static volatile boolean configLoaded = false;
    public static volatile boolean autoRestart = true;
    /**
     * Set to true by loadSettings when the XMDS URL, server key or hardware key changes; nothing
     * in this class resets it.
     */
    public static volatile boolean serverChanged = false;
    public static volatile boolean startOnBoot = true;
    public static volatile boolean blacklistVideo = true;
    public static volatile boolean sendCurrentLayoutStatus = false;
    public static volatile boolean screenShotRequested = false;
    public static volatile boolean expireModifiedLayouts = false;
    public static volatile boolean licenceProvidedByCms = false;
    public static volatile boolean installWithAdb = false;
    public static volatile boolean timeSyncFromCms = false;
    public static volatile boolean statsEnabled = true;
    public static volatile boolean useSurfaceVideoView = true;
    public static volatile boolean webCacheEnabled = false;
    public static volatile boolean restartWifiOnConnectionFailure = false;
    public static volatile boolean externalStorage = false;
    public static volatile boolean installWithLoadedLinkLibraries = true;
    public static volatile boolean forceHttps = false;
    public static volatile boolean checkDateTimeOnStart = false;
    public static volatile boolean isRecordGeoLocationOnProofOfPlay = true;
    public static volatile boolean embeddedServerAllowWan = false;
    public static volatile boolean isTouchEnabled = false;
    public static volatile boolean isAdspaceEnabled = false;
    public static volatile boolean preventDisableAdb = false;
    public static volatile boolean debugMode = false;

    /**
     * Base CMS address; loadSettings derives xmdsUrl from it and, for the ws type, the XMR
     * address.
     */
    public static volatile String serverAddress = "";
    public static volatile String xmdsUrl = "";
    public static volatile String serverKey = "";
    public static volatile String hardwareKey = "";
    public static volatile String displayName = null;
    public static volatile String defaultDisplayName = null;
    public static volatile String emailAddress = null;
    public static volatile String fileStoragePath = null;
    public static volatile String settingsPassword = "";
    public static volatile String splashScreenReplacement = "";
    public static volatile String screenDimensions = "";
    public static volatile String clientVersion = "";
    public static volatile String upgradeWindowStatus = "";
    public static volatile String downloadWindowStatus = "";
    public static volatile String lastError = null;
    public static volatile String licenceKey = "";
    public static volatile String cmsName = "";
    public static volatile String screenShotIntent = null;
    public static volatile String webViewPluginState = "";
    /**
     * Cached hash; loadSettings clears it on a server change, and getConfigHash fills it lazily.
     */
    public static volatile String configHash = null;
    /**
     * Null until the first load; set to the literal DISABLED when the stored XMR address has no
     * port.
     */
    public static volatile String xmrAddress = null;
    public static volatile String xmrCmsKey = "";
    /**
     * The window strings are HH:mm; when start and end are equal, isInUpgradeWindow treats every
     * time as inside the window.
     */
    public static volatile String updateStartWindow = "00:00";
    public static volatile String updateEndWindow = "00:00";
    public static volatile String downloadStartWindow = "00:00";
    public static volatile String downloadEndWindow = "00:00";
    public static volatile String logLevel = "";
    public static volatile String displayTimeZone = null;
    public static volatile String actionBarIntent = "";
    public static volatile String aggregationLevel = "Individual";
    public static volatile String newCmsAddress = null;
    public static volatile String newCmsKey = null;
    public static volatile String videoEngine = "default";
    public static volatile String syncGroup = null;
    public static volatile String useMultipleVideoDecoders = "default";

    /**
     * Port parsed from the XMR network address; -1 means the address had no explicit port.
     */
    public static volatile int xmrPort = -1;
    /**
     * Stored in milliseconds; loadSettings never lets it drop below minCollectInterval.
     */
    public static volatile int collectInterval = 60000;
    public static volatile int minCollectInterval = 30000;
    public static volatile int orientation = -1;
    public static volatile int startOnBootDelay = 60;
    public static volatile int actionBarMode = 1;
    public static volatile int actionBarDisplayDuration = 30;
    public static volatile int maxLogAge = 10;
    public static volatile int screenShotRequestInterval = 0;
    public static volatile int hardwareAccelerateWebViewMode = 2;
    public static volatile int screenShotSize = 0;
    public static volatile int serverPort = 9696;
    public static volatile int syncPublisherPort = 9590;
    public static volatile int maxRegionCount = 0;
    public static volatile int syncSwitchDelay = 750;
    public static volatile int syncVideoPauseDelay = 100;

    /**
     * Raw lists: commands holds Command items and tags holds NameValuePair items; either can be
     * null after a load whose stored JSON was empty.
     */
    public static volatile ArrayList commands = null;
    public static volatile ArrayList tags = null; // ArrayList<NameValuePair>

    /**
     * True only for a non-empty address other than DISABLED in any letter case, so both the
     * initial null and the no-port sentinel count as off.
     */
    public static boolean isXmrEnabled() {
        return !Strings.isNullOrEmpty(xmrAddress) && !xmrAddress.equalsIgnoreCase("DISABLED");
    }

    //
    // Загрузка настроек из хранилища настроек
    //
    public static synchronized void loadSettings(SharedPreferences sharedPreferences, Context context, boolean force) {
        // Without force, a second call is a no-op even if the preferences have changed since the
        // first load.
        if (configLoaded && !force) {
            return;
        }
        // Set before any reads, so an exception thrown later in this method still leaves the
        // config marked as loaded.
        configLoaded = true;

        // Old values are captured before the reload so that the change checks below can decide
        // which events to post. On the first load oldXmdsUrl is "", so any stored server posts
        // ServerChangedEvent.
        String oldXmdsUrl = xmdsUrl;
        String oldServerKey = serverKey;
        String oldHardwareKey = hardwareKey;
        String oldXmrAddress = xmrAddress;
        serverAddress = getStringPref(sharedPreferences, "serverAddress", "");
        // Appended with no check; an empty serverAddress gives the bare path /xmds.php.
        xmdsUrl = serverAddress + "/xmds.php";
        serverKey = getStringPref(sharedPreferences, "serverKey", "");
        hardwareKey = getStringPref(sharedPreferences, "hardwareKey", "");
        newCmsAddress = getStringPref(sharedPreferences, "newCmsAddress", "");
        newCmsKey = getStringPref(sharedPreferences, "newCmsKey", "");

        // Force HTTPS
        try {
            // getBoolean throws ClassCastException when the key was stored under another type;
            // each boolean below uses the same guard and falls back to its default.
            forceHttps = sharedPreferences.getBoolean("forceHttps", false);
        } catch (ClassCastException japeHappened) {
            forceHttps = false;
        }

        // Уникальное имя для устройства
        defaultDisplayName = getStringPref(sharedPreferences, "defaultDisplayName", "");
        // An empty stored display name falls back to the model-based name instead of the saved
        // defaultDisplayName.
        displayName = getStringPref(sharedPreferences, "displayName", "");
        if (Strings.isNullOrEmpty(displayName)) {
            displayName = getDefaultDisplayName();
        }

        // Параметры XMR
        xmrPort = android.net.Uri.parse(getStringPref(sharedPreferences, "xmrNetworkAddress", "")).getPort();
        if (xmrPort > -1) {
            String xmrType = getStringPref(sharedPreferences, "xmrType", "zmq");
            if (xmrType.equalsIgnoreCase("ws")) {
                final String wsAddress = getStringPref(sharedPreferences, "xmrWebSocketAddress", "");
                if (Strings.isNullOrEmpty(wsAddress)) {
                    xmrAddress = serverAddress
                            .replace("https://", "wss://")
                            .replace("http://", "ws://") + "/xmr";
                } else {
                    xmrAddress = wsAddress;
                }
                xmrCmsKey = getStringPref(sharedPreferences, "xmrCmsKey", "");
            } else {
                // For any type other than ws, the network address is used exactly as stored, port
                // included.
                xmrAddress = getStringPref(sharedPreferences, "xmrNetworkAddress", "");
            }
        } else {
            xmrAddress = "DISABLED";
        }

        // Clearing configHash makes getConfigHash recompute from the new URL and keys on its next
        // call.
        if (!oldXmdsUrl.equals(xmdsUrl) || !oldServerKey.equals(serverKey) || !oldHardwareKey.equals(hardwareKey)) {
            serverChanged = true;
            configHash = null;
            EventBus.getDefault().post(new ServerChangedEvent());
        }

        // On the first load oldXmrAddress is still null, so no reconfigure event is posted; a
        // later change, including to DISABLED, posts one.
        if (!Strings.isNullOrEmpty(oldXmrAddress) && !oldXmrAddress.equals(xmrAddress)) {
            EventBus.getDefault().post(new XmrReconfigureEvent());
        }

        // Если интервал сбора данных изменён, отправить событие
        int oldCollectInterval = collectInterval;
        // The stored value is in seconds: the default 300 gives 300000 ms, and 10 gives 10000,
        // which the max below raises to 30000. Stored values above 2147483 seconds wrap when
        // multiplied, before the max is applied.
        collectInterval = getIntPref(sharedPreferences, "collectInterval", 300) * 1000;
        collectInterval = Math.max(collectInterval, minCollectInterval);
        // The field starts at 60000, so the first load posts XmdsAlarmEvent unless the result
        // happens to be exactly 60000.
        if (oldCollectInterval != collectInterval) {
            EventBus.getDefault().post(new XmdsAlarmEvent());
        }

        // Расположение файлов
        updateStoragePath(context, getStringPref(sharedPreferences, "externalStorageLocation", ""));

        // Перезапускать после ошибки
        try {
            autoRestart = sharedPreferences.getBoolean("autoRestart", true);
        } catch (ClassCastException japeHappened) {
            autoRestart = true;
        }

        try {
            startOnBoot = sharedPreferences.getBoolean("startOnBoot", true);
        } catch (ClassCastException japeHappened) {
            startOnBoot = true;
        }
        startOnBootDelay = getIntPref(sharedPreferences, "startOnBootDelay", 60);
        actionBarMode = getIntPref(sharedPreferences, "actionBarMode", 1);
        actionBarDisplayDuration = getIntPref(sharedPreferences, "actionBarDisplayDuration", 30);
        actionBarIntent = getStringPref(sharedPreferences, "actionBarIntent", "");
        maxLogAge = getIntPref(sharedPreferences, "maxLogAge", 10);
        // DEMAND is the fallback when the key is missing or empty.
        webViewPluginState = getStringPref(sharedPreferences, "webViewPluginState", "DEMAND");
        hardwareAccelerateWebViewMode = getIntPref(sharedPreferences, "hardwareAccelerateWebViewMode", 2);
        try {
            timeSyncFromCms = sharedPreferences.getBoolean("timeSyncFromCms", false);
        } catch (ClassCastException japeHappened) {
            timeSyncFromCms = false;
        }

        try {
            statsEnabled = sharedPreferences.getBoolean("statsEnabled", true);
        } catch (ClassCastException japeHappened) {
            statsEnabled = true;
        }
        try {
			isRecordGeoLocationOnProofOfPlay = sharedPreferences.getBoolean("isRecordGeoLocationOnProofOfPlay", true);
		} catch (ClassCastException japeHappened) {
			isRecordGeoLocationOnProofOfPlay = true;
		}
        aggregationLevel = getStringPref(sharedPreferences, "aggregationLevel", "Individual");
        // Read again by isLogVerbose, which matches only exact lowercase values.
        logLevel = getStringPref(sharedPreferences, "logLevel", "error");
        displayTimeZone = getStringPref(sharedPreferences, "displayTimeZone", "");
        try {
            isTouchEnabled = sharedPreferences.getBoolean("isTouchEnabled", false);
        } catch (ClassCastException japeHappened) {
            isTouchEnabled = false;
        }
        try {
            blacklistVideo = sharedPreferences.getBoolean("blacklistVideo", true);
        } catch (ClassCastException japeHappened) {
            blacklistVideo = true;
        }

        // Общие настройки
        emailAddress = getStringPref(sharedPreferences, "emailAddress", "");
        settingsPassword = getStringPref(sharedPreferences, "settingsPassword", "");
        splashScreenReplacement = getStringPref(sharedPreferences, "splashScreenReplacement", "");
        // -1 is kept as the "not set" value, matching the field's initial value.
        orientation = getIntPref(sharedPreferences, "orientation", -1);
        screenDimensions = getStringPref(sharedPreferences, "screenDimensions", "");


        // Настройки статуса и скриншотов
        try {
            sendCurrentLayoutStatus = sharedPreferences.getBoolean("sendCurrentLayoutAsStatusUpdate", false);
        } catch (ClassCastException japeHappened) {
            sendCurrentLayoutStatus = false;
        }


        // Если интервал между скриншотами изменён, отправить событие
        int oldScreenShotRequestInterval = screenShotRequestInterval;
        // Its old value was captured just above; the comparison happens further down, after the
        // screenshot flags are read.
        screenShotRequestInterval = getIntPref(sharedPreferences, "screenShotRequestInterval", 0);
        //  Высылать скриншот по запросу
        try {
            screenShotRequested = sharedPreferences.getBoolean("screenShotRequested", false);
        } catch (ClassCastException japeHappened) {
            screenShotRequested = false;
        }

        // A null default means a missing or empty key leaves screenShotIntent as null, not "".
        screenShotIntent = getStringPref(sharedPreferences, "screenShotIntent", null);
        // Defaults to 640 here, although the field starts at 0.
        screenShotSize = getIntPref(sharedPreferences, "screenShotSize", 640);

        if (oldScreenShotRequestInterval != screenShotRequestInterval) {
            EventBus.getDefault().post(new ScreenShotIntervalEvent());
        }

        // Not cleared here, so every load that reads the flag as true posts both screenshot events
        // again.
        if (screenShotRequested) {
            EventBus.getDefault().post(new ScreenShotRequestEvent());
            EventBus.getDefault().post(new ScreenShotSettingsEvent());
        }


        // Параметры инициализации
        try {
            expireModifiedLayouts = sharedPreferences.getBoolean("expireModifiedLayouts", false);
        } catch (ClassCastException japeHappened) {
            expireModifiedLayouts = false;
        }
        try {
            licenceProvidedByCms = sharedPreferences.getBoolean("licenceProvidedByCms", false);
        } catch (ClassCastException japeHappened) {
            licenceProvidedByCms = false;
        }
        try {
            installWithAdb = sharedPreferences.getBoolean("installWithAdb", false);
        } catch (ClassCastException japeHappened) {
            installWithAdb = false;
        }
        try {
            installWithLoadedLinkLibraries = sharedPreferences.getBoolean("installWithLoadedLinkLibraries", true);
        } catch (ClassCastException japeHappened) {
            installWithLoadedLinkLibraries = true;
        }


        // Окна для обновления
        updateStartWindow = getStringPref(sharedPreferences, "updateStartWindow", "00:00");
        updateEndWindow = getStringPref(sharedPreferences, "updateEndWindow", "00:00");
        downloadStartWindow = getStringPref(sharedPreferences, "downloadStartWindow", "00:00");
        downloadEndWindow = getStringPref(sharedPreferences, "downloadEndWindow", "00:00");


        // Параметры видеоплеера
        videoEngine = getStringPref(sharedPreferences, "videoEngine", "default");
        try {
            useSurfaceVideoView = sharedPreferences.getBoolean("useSurfaceVideoView", true);
        } catch (ClassCastException japeHappened) {
            useSurfaceVideoView = true;
        }
        // The preference key differs from the field name: it is isUseMultipleVideoDecoders.
        useMultipleVideoDecoders = getStringPref(sharedPreferences, "isUseMultipleVideoDecoders", "default");


        // WebCache
        try {
            webCacheEnabled = sharedPreferences.getBoolean("webCacheEnabled", false);
        } catch (ClassCastException japeHappened) {
            webCacheEnabled = false;
        }


        // Перезапуск Wi-Fi после ошибки соединения
        try {
            restartWifiOnConnectionFailure = sharedPreferences.getBoolean("restartWifiOnConnectionFailure", false);
        } catch (ClassCastException japeHappened) {
            restartWifiOnConnectionFailure = false;
        }


        // Удалённые команды
        commands = deserialiseCommands(getStringPref(sharedPreferences, "commands", ""));


        // Теги
        tags = deserialiseTags(getStringPref(sharedPreferences, "tags", ""));

        // Параметры встроенного сервера
        serverPort = getIntPref(sharedPreferences, "serverPort", 9696);


        // Embedded server allow wan
        try {
            embeddedServerAllowWan = sharedPreferences.getBoolean("embeddedServerAllowWan", false);
        } catch (ClassCastException e) {
            embeddedServerAllowWan = false;
        }


        // Параметры Sync
        String oldSyncGroup = syncGroup;
        // Both old values are captured before the reads so that a changed group or publisher port
        // can request a sync restart.
        int oldSyncPublisherPort = syncPublisherPort;
        // A null default means an empty stored group leaves syncGroup as null.
        syncGroup = getStringPref(sharedPreferences, "syncGroup", null);
        syncPublisherPort = getIntPref(sharedPreferences, "syncPublisherPort", 9590);
        syncSwitchDelay = getIntPref(sharedPreferences, "syncSwitchDelay", 750);
        syncVideoPauseDelay = getIntPref(sharedPreferences, "syncVideoPauseDelay", 100);

        // On the first load oldSyncGroup is null, so only a port that differs from 9590 triggers a
        // restart. Later, a group changed to null also triggers one, because
        // equalsIgnoreCase(null) is false.
        if ((oldSyncGroup != null && !oldSyncGroup.equalsIgnoreCase(syncGroup)) ||
                oldSyncPublisherPort != syncPublisherPort) {
            final SyncConfigureEvent syncConfigureEvent = new SyncConfigureEvent();
            syncConfigureEvent.restartNecessary = true;
            EventBus.getDefault().post(syncConfigureEvent);
        }


        // Максимальное число регионов
        maxRegionCount = getIntPref(sharedPreferences, "maxRegionCount", 0);


        // Проверять дату и время при запуске
        try {
            checkDateTimeOnStart = sharedPreferences.getBoolean("checkDateTimeOnStart", false);
        } catch (ClassCastException e) {
            checkDateTimeOnStart = false;
        }


        // Включение Adspace
        try {
            isAdspaceEnabled = sharedPreferences.getBoolean("isAdspaceEnabled", false);
        } catch (ClassCastException japeHappened) {
            isAdspaceEnabled = false;
        }

        // Запретить отключение ADB
        try {
            preventDisableAdb = sharedPreferences.getBoolean("preventDisableAdb", false);
        } catch (ClassCastException japeHappened) {
            preventDisableAdb = false;
        }
    }

    /**
     * Updates the field and commits it synchronously, but posts no event; because the field
     * already holds the new key, a later loadSettings sees no hardware-key change either.
     */
    public static void setHardwareKey(Context context, String hardwareKey) {
        XmdsConfig.hardwareKey = hardwareKey;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("hardwareKey", hardwareKey);
        editor.commit();
    }

    //
    // Расположение файлов
    //
    public static void updateStoragePath(Context context, String storageLocation) {
        // Three cases decide the path: an empty location uses the internal files directory, a
        // location that already contains the package name is used as is, and anything else gets
        // the app-specific Android/data suffix.
        String oldStoragePath = fileStoragePath;
        String packageName = LicenceState.getPackageName(context);
        if (Strings.isNullOrEmpty(storageLocation)) {
            fileStoragePath = context.getFilesDir().getAbsolutePath();
        } else if (storageLocation.contains(packageName)) {
            fileStoragePath = storageLocation;
        } else {
            // For example, location /storage/sd gives /storage/sd/Android/data/<package>/files/
            // with a trailing slash.
            fileStoragePath = storageLocation + "/Android/data/" + packageName + "/files/";
            File storageDir = new File(fileStoragePath);
            // Перенести файлы из каталога пакета uk.org.galrivio.client, если нового каталога ещё нет
            if (!packageName.equals("uk.org.galrivio.client")) {
                File legacyDir = new File(storageLocation.concat("/Android/data/uk.org.galrivio.client/files/"));
                if (legacyDir.exists() && !storageDir.exists()) {
                    legacyDir.renameTo(storageDir);
                }
            }
            // Runs in both branches: after a successful rename the directory already exists, and
            // otherwise it is created.
            storageDir.mkdirs();
        }

        // The event is skipped on the first call, when oldStoragePath is still null.
        if (!Strings.isNullOrEmpty(oldStoragePath) && !oldStoragePath.equals(fileStoragePath)) {
            final StoragePathChangedEvent storagePathChangedEvent = new StoragePathChangedEvent();
            storagePathChangedEvent.oldLocation = oldStoragePath;
            storagePathChangedEvent.newLocation = fileStoragePath;
            EventBus.getDefault().post(storagePathChangedEvent);
        }

        // True whenever the path differs from the internal files directory, including a location
        // used as is because it contained the package name.
        externalStorage = !context.getFilesDir().getAbsolutePath().equals(fileStoragePath);
    }

    //
    // Настройки
    //
    public static int getIntPref(SharedPreferences sharedPreferences, String preference, int defaultValue) {
        try {
            return Integer.parseInt(sharedPreferences.getString(preference, defaultValue + ""));
        } catch (ClassCastException | NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * An empty stored string is treated as missing, so the result is defaultValue, which may be
     * null, whenever the value is null or "".
     */
    public static String getStringPref(SharedPreferences sharedPreferences, String preference, String defaultValue) {
        try {
            if (!Strings.isNullOrEmpty(sharedPreferences.getString(preference, defaultValue))) {
                return sharedPreferences.getString(preference, defaultValue);
            }
        } catch (ClassCastException japeHappened) {
            return defaultValue;
        }
        return defaultValue;
    }

    //
    // Удалённые команды
    //
    public static ArrayList deserialiseCommands(final String sCommands) {
        final ArrayList commands;
        try {
            final Gson gson = new Gson();
            commands = gson.fromJson(sCommands, new CommandListHolder().getType());
        } catch (Exception e) {
            Log2.tag("Configuration").error("deserialiseCommands: unable to deserialize commands, e = %s", e.getMessage());
            return new ArrayList<Command>();
        }
        return commands;
    }

    //
    // Теги
    //
    public static ArrayList deserialiseTags(final String sTags) {
        final ArrayList tags;
        try {
            final Gson gson = new Gson();
            tags = gson.fromJson(sTags, new TagListTypeToken().getType());
        } catch (Exception e) {
            Log2.tag("Configuration").error("deserialiseTags: unable to deserialize tags, e = %s", e.getMessage());
            return new ArrayList<NameValuePair>();
        }
        return tags;
    }

    //
    // Уникальное имя для устройства
    //
    public static String getDefaultDisplayName() {
        final String customName;

        if (Strings.isNullOrEmpty(Build.SERIAL)) {
            customName = Build.MODEL + " Android Player";
        } else {
            customName = Build.MODEL + "-" + Build.SERIAL;
        }

        return customName;
    }

    /**
     * Persists with a synchronous commit; displayName itself is left unchanged.
     */
    public static void setDefaultDisplayName(Context context, String name) {
        defaultDisplayName = name;
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("defaultDisplayName", name);
        editor.commit();
    }

    /**
     * The format is action|key,value: "a.b.C|k,v" sets action a.b.C and the extra k=v. With "k"
     * alone no extra is set, and text after a second comma is dropped.
     */
    public static Intent getActionBarIntent() {
        Intent intent = new Intent();
        String[] strings = actionBarIntent.split("\\|");
        intent.setAction(strings[0]);
        if (strings.length > 1) {
            String[] parts = strings[1].split(",");
            if (parts.length > 1) {
                intent.putExtra(parts[0], parts[1]);
            }
        }
        return intent;
    }

    public static String getAggregationLevel() {
        return aggregationLevel;
    }

    /**
     * MD5 hex of the concatenated URL and keys, encoded with the platform default charset. The
     * result is cached until loadSettings clears it on a server change.
     */
    public static String getConfigHash() {
        if (Strings.isNullOrEmpty(configHash)) {
            configHash = Hashing.md5().hashString(xmdsUrl + serverKey + hardwareKey, Charset.defaultCharset()).toString();
        }
        return configHash;
    }

    /**
     * The first command whose code matches is returned. A null list or no match throws
     * NoSuchElementException, so callers must catch it instead of checking for null.
     */
    public static Command findCommand(String commandCode) {
        if (commands == null) {
            throw new NoSuchElementException("Command not found");
        }
        for (Object objCommand : commands) {
            Command command = (Command) objCommand;
            if (command.code.equals(commandCode)) {
                return command;
            }
        }
        throw new NoSuchElementException("Command not found");
    }

    public static String getDisplayName() {
        return displayName;
    }

    public static String getLicenceKey() {
        return licenceKey;
    }

    /**
     * With the default port this is localhost on 9696, followed by a trailing slash.
     */
    public static String getLocalServerUrl() {
        return "http://localhost:" + serverPort + "/";
    }

    public static int getScreenShotRequestInterval() {
        return screenShotRequestInterval;
    }

    /**
     * Returns "{}" when tags is null. Each tag becomes one key, and a null value is written as
     * JSON null. For duplicate names, JsonObject.add replaces the earlier entry, so the last one
     * wins.
     */
    public static String getTagsJson() {
        if (tags == null) {
            return "{}";
        }
        final JsonObject object = new JsonObject();
        for (Object item : tags) {
            final NameValuePair tag = (NameValuePair) item;
            object.add(tag.name, tag.value == null ? JsonNull.INSTANCE : new JsonPrimitive(tag.value));
        }

        return object.toString();
    }

    /**
     * Builds today's date at the HH:mm in updateEndWindow. A missing colon, non-numbers or
     * out-of-range fields such as "25:00" fall back to today at midnight.
     */
    public static LocalDateTime getUpdateEndTime() {
        LocalDateTime updateEndTime;

        try {
            final String[] split = updateEndWindow.split(":");
            updateEndTime = new LocalDateTime().withTime(Integer.parseInt(split[0]), Integer.parseInt(split[1]), 0, 0);
        } catch (Exception japeHappened) {
            updateEndTime = new LocalDateTime().withTime(0, 0, 0, 0);
        }
        return updateEndTime;
    }

    /**
     * Uses the same parsing and midnight fallback as getUpdateEndTime, applied to
     * updateStartWindow.
     */
    public static LocalDateTime getUpdateStartTime() {
        LocalDateTime updateStartTime;
        try {
            final String[] split = updateStartWindow.split(":");
            updateStartTime = new LocalDateTime().withTime(Integer.parseInt(split[0]), Integer.parseInt(split[1]), 0, 0);
        } catch (Exception japeHappened) {
            updateStartTime = new LocalDateTime().withTime(0, 0, 0, 0);
        }
        return updateStartTime;
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    public static String getCmsName() {
        return cmsName;
    }

    public static String getXmdsUrl() {
        return xmdsUrl;
    }

    public static String getXmrAddress() {
        return xmrAddress;
    }

    public static boolean isAdspaceEnabledSetting() {
        return isAdspaceEnabled;
    }

    public static boolean isLogVerbose() {
        return logLevel.equals("audit") || logLevel.equals("debug");
    }

    /**
     * Equal times, such as the default 00:00 for both, always count as inside the window. A
     * same-day window such as 02:00-04:00 excludes both ends. A window crossing midnight such as
     * 22:00-02:00 includes both ends: 23:00 and 01:00 are inside, 12:00 is not. Every call also
     * rewrites upgradeWindowStatus.
     */
    public static boolean isInUpgradeWindow() {
        boolean isInWindow = false;

        final LocalDateTime now = new LocalDateTime();
        final LocalDateTime start = getUpdateStartTime();
        final LocalDateTime end = getUpdateEndTime();

        if (start.compareTo(end) == 0) {
            isInWindow = true;
        } else if (start.isBefore(end)) {
            if (start.isBefore(now) && now.isBefore(end)) {
                isInWindow = true;
            }
        } else {
            // Окно переходит через полночь
            if (!end.isBefore(now) || !now.isBefore(start)) {
                isInWindow = true;
            }
        }

        if (isInWindow) {
            upgradeWindowStatus = "Inside Upgrade Window";
        } else {
            final DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
            upgradeWindowStatus = "Now: " + formatter.print(now) + " not between "
                    + formatter.print(start) + " and " + formatter.print(end);
        }

        return isInWindow;
    }

    /**
     * Any non-empty group other than "lead" (in any case) makes this player a follower; a null or
     * empty group makes it neither follower nor leader.
     */
    public static boolean isSyncFollower() {
        return !Strings.isNullOrEmpty(syncGroup) && !syncGroup.equalsIgnoreCase("lead");
    }

    public static boolean isSyncLeader() {
        return !Strings.isNullOrEmpty(syncGroup) && syncGroup.equalsIgnoreCase("lead");
    }

    /**
     * The exact lowercase value exoplayer always enables it. "default" (in any case) enables it
     * unless DeviceUtils.isTpvDevice is true, and any other value disables it.
     */
    public static boolean useExoPlayer() {
        final boolean isDefault = videoEngine.equalsIgnoreCase("default");
        final boolean isTpvDevice = DeviceUtils.isTpvDevice();
        return videoEngine.equals("exoplayer")
                || isDefault && !isTpvDevice;
    }


    /**
     * "off" disables multiple decoders. "default" disables them only on a flagged device, meaning
     * isTpvDevice or one specific manufacturer. Every other value, including unknown ones, enables
     * them.
     */
    public static boolean shouldUseMultipleDecoders() {
        final boolean isUseMultipleVideoDecoderOff = useMultipleVideoDecoders.equalsIgnoreCase("off");
        final boolean isUseMultipleVideoDecoderDefault = useMultipleVideoDecoders.equalsIgnoreCase("default");
        final boolean isTpvDevice = DeviceUtils.isTpvDevice()
                || Build.MANUFACTURER.equalsIgnoreCase("Sony");

        return !(isUseMultipleVideoDecoderOff || isUseMultipleVideoDecoderDefault && isTpvDevice);
    }

    public static boolean isUseSurfaceVideoView() {
        return useSurfaceVideoView;
    }
}
