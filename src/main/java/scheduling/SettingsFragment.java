/*
 * Builds and drives the player's settings screen. onCreate picks one of two preference layouts
 * from the CMS protocol version that LicenceState reports. It removes entries whose enabling
 * boolean resource is false, fills the storage-location list from the shared
 * StorageMountScanner.mountPoints, and attaches click and change listeners. The fragment registers
 * itself on the default EventBus in onCreate and unregisters in onDestroy; in between, background
 * handlers run the root, root-CA and backup checks, and main-thread handlers write each result
 * they post into the matching preference summary. onActivityResult copies a chosen splash-screen
 * file into the library, and a storage-path change moves library files to the new location.
 */
package scheduling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.signage.lab.R;

import java.io.File;
import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import certs.RootCaInstaller;
import app.quavalor.CommonUtils;
import app.scheduling.FileManager;
import app.scheduling.HiddenFileFilter;
import app.scheduling.PreferenceClickHandler;
import app.scheduling.PreferenceClickListener;
import app.scheduling.SettingsChangeListener;
import app.scheduling.StorageMountScanner;
import app.device.DeviceUtils;
import de.greenrobot.event.EventBus;
import events.BackupConfigEvent;
import events.BackupResultEvent;
import events.CheckLeRootCaEvent;
import events.CheckSuEvent;
import events.CheckSuResultEvent;
import events.LeRootCaResultEvent;
import events.ServerChangedEvent;
import events.StoragePathChangedEvent;
import superuser.RootChecker;
import app.stat.CleanupTask;
import app.stat.LogWriter;
import app.storage.StorageOption;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.RequiredFile;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Preference screen that is also an EventBus subscriber. EventBus finds its handlers by their
 * onEvent* names and event parameter types, so renaming a handler or changing its parameter type
 * stops delivery.
 */
public class SettingsFragment extends PreferenceFragment {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Request code that onActivityResult matches before treating a result as the splash-screen
     * file choice.
     */
    static final int FILE_SELECT_CODE = 1;

    /**
     * Resolves a content Uri to a filesystem path by asking the ContentResolver for the MediaStore
     * DATA column of the first row. Returns null when the resolver gives no cursor, and
     * onActivityResult then falls back to the Uri's own path.
     */
    public final String getPathFromUri(Uri uri) {
        String path = null;
        String[] proj = { MediaStore.Files.FileColumns.DATA };
        Cursor cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
        if(cursor != null){
            int column_index = cursor.
                    getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }

        return path;
    }

    /**
     *  Intent result
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // on selecting the splash screen replacement
        if (requestCode == FILE_SELECT_CODE) {
            // Any exception escaping the inner handler is swallowed by this outer catch, so the
            // preference keeps its previous value. One example is a null Intent on a successful
            // result code, which fails at getData.
            try {
                // reset the preference if the file selector was cancelled
                if (resultCode != Activity.RESULT_OK) {
                    // A cancelled or failed pick stores an empty file name, and the method returns
                    // before any file work; commit writes synchronously.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("splashScreenReplacement", "");
                    editor.commit();
                    return;
                }

                final Uri fileUri = data.getData();
                String galleryPath = fileUri.getPath();
                // The MediaStore path is preferred, and the Uri's getPath value is used only when
                // getPathFromUri returns null.
                String realPath = getPathFromUri(fileUri);
                if (realPath == null) {
                    realPath = galleryPath;
                }

                try {
                    Context context = getActivity().getApplicationContext();

                    FileManager fm = FileManager.getInstance(context);

                    // Use the chooser result in preference to the gallery result
                    File selectedFile=  new File(realPath);

                    // Only the base name is kept, so the copy lands directly in the library
                    // directory under the same name that the preference stores.
                    String filename = selectedFile.getName();
                    // remove the previous replacement file
                    if (!XmdsConfig.splashScreenReplacement.equals("")) {
                        File fileToRemove = FileManager.getFile(context, XmdsConfig.splashScreenReplacement);
                        fileToRemove.delete();
                        fm.remove(fileToRemove.getName());
                    }

                    // copy the new file into the library
                    File dest = FileManager.getFile(context, filename);
                    // Guava's Files.copy overwrites dest if it exists, so picking a file whose
                    // name matches an existing library file still ends with the new content.
                    Files.copy(selectedFile, dest);

                    // The MD5 of the copied file is recorded under its name and the records are
                    // saved. The preference is written only after the copy and checksum steps
                    // finish without an exception.
                    fm.putChecksum(filename, RequiredFile.md5Of(dest));
                    fm.save(context);

                    // Save the file name to the preference
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("splashScreenReplacement", filename);
                    editor.commit();
                } catch (Exception e) {
                    // Failures in the copy path are reported through ErrorReporter2 with a
                    // LogWriter instead of being rethrown.
                    ErrorReporter2.dispatchLog(new LogWriter(
                        getActivity().getApplicationContext(),
                        "XFA:SettingsFragment",
                        "Unable to save splash screen file"
                    ), true);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Constructor
     */
    public SettingsFragment()
    {
        // Required empty public constructor
    }

    public SettingsFragment(int i)
    {
    }

    /**
     * Activity created
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Registration follows the superclass setup right away, so the onEvent* handlers below are
        // live for the whole life of the screen until onDestroy unregisters them.
        super.onCreate(savedInstanceState);

        // register to event bus
        EventBus.getDefault().register(this);

        Resources res = getResources();

        // Protocol versions above 3 load preferences_v4 and skip the licence and CMS pruning
        // entirely; versions 3 and below load preferences and prune those two categories. A later
        // check uses >= 4, which selects the same integer versions.
        if (LicenceState.getXmdsVersion(getActivity().getApplicationContext(), true) > 3) {

            // if xmds v4 alter the settings
            addPreferencesFromResource(R.xml.preferences_v4);

        } else {

            // build the activity from the view
            addPreferencesFromResource(R.xml.preferences);

            // Get the licensing category
            PreferenceCategory prefCatLicence = (PreferenceCategory)getPreferenceScreen().findPreference("pref_cat_lic");

            // Email address
            if(! res.getBoolean(R.bool.prefs_email_address_enabled)) {
                CommonUtils.removePreferenceByKey(this, "emailAddress", prefCatLicence);
            } else {
                EditTextPreference editTextPreference = (EditTextPreference) getPreferenceManager().findPreference("emailAddress");
                // SettingsChangeListener gets this fragment and a mode number; the email field
                // uses 0 and the collect-interval list below uses 1.
                editTextPreference.setOnPreferenceChangeListener(new SettingsChangeListener(this, 0));
            }

            // Password
            if(! res.getBoolean(R.bool.prefs_password_enabled)) {
                CommonUtils.removePreferenceByKey(this, "settingsPassword", prefCatLicence);
            }

            // Get the CMS category
            PreferenceCategory prefCatCms = (PreferenceCategory)getPreferenceScreen().findPreference("pref_cat_cms");

            // Display name
            if(! res.getBoolean(R.bool.prefs_display_name_enabled)) {
                CommonUtils.removePreferenceByKey(this, "displayName", prefCatCms);
            } else {
                // When the saved name is null or empty, Build.MODEL is written as the text, so an
                // unnamed device starts with its model string.
                EditTextPreference nameEdit = (EditTextPreference) getPreferenceScreen().findPreference("displayName");
                // Assuming that the device hasn't been named yet, use the device Model
                if (Strings.isNullOrEmpty(nameEdit.getText())){
                    nameEdit.setText(Build.MODEL);
                }
            }

            // Collect interval
            if(! res.getBoolean(R.bool.prefs_collection_interval_enabled)) {
                CommonUtils.removePreferenceByKey(this, "collectInterval", prefCatCms);
            } else {
                ListPreference editTextPreference = (ListPreference) getPreferenceManager().findPreference("collectInterval");
                editTextPreference.setOnPreferenceChangeListener(new SettingsChangeListener(this, 1));
            }

            // CMS Address -> serverAddress
            if(! res.getBoolean(R.bool.prefs_cms_address_enabled)) {
                CommonUtils.removePreferenceByKey(this, "serverAddress", prefCatCms);
            }

            // CMS Key -> serverKey
            if(! res.getBoolean(R.bool.prefs_cms_key_enabled)) {
                CommonUtils.removePreferenceByKey(this, "serverKey", prefCatCms);
            }

            // Hardware Key -> hardwareKey
            if(! res.getBoolean(R.bool.prefs_cms_hardware_key_enabled)) {
                CommonUtils.removePreferenceByKey(this, "hardwareKey", prefCatCms);
            }

            // Stats enabled - stats enabled state
            if(! res.getBoolean(R.bool.prefs_stats_enabled_enabled)) {
                CommonUtils.removePreferenceByKey(this, "statsEnabled", prefCatCms);
            }
        }

        // Get the Device category
        PreferenceCategory prefCatDevice = (PreferenceCategory)getPreferenceScreen().findPreference("pref_cat_store");

        // External storage - external storage location
        if (!res.getBoolean(R.bool.prefs_external_storage_location_enabled)) {
            // This block and everything after it run for both preference layouts.
            CommonUtils.removePreferenceByKey(this, "externalStorageLocation", prefCatDevice);
        } else {
            Context context = getActivity().getApplicationContext();
            // rebuild the list of writable storage locations
            synchronized (StorageMountScanner.class) {
                // mountPoints is a static list shared with StorageMountScanner, so it is cleared
                // and refilled while holding the StorageMountScanner class lock. The internal
                // files directory is always added first, then each writable external directory,
                // and scanMountPoints runs last on the same list inside the lock.
                ArrayList<StorageOption> mountPoints = StorageMountScanner.mountPoints;
                mountPoints.clear();
                File filesDir = context.getFilesDir();
                StorageOption internalOption = new StorageOption();
                // The free percentage is free / total * 100, rounded to a whole number. For
                // example, 25 GB free of 100 GB gives 25.0, shown as "Internal Storage: 25%
                // free.". If both sizes are 0, the division gives NaN and Math.round returns 0.
                internalOption.label = "Internal Storage: "
                        + Math.round((double) filesDir.getFreeSpace() / filesDir.getTotalSpace() * 100.0) + "% free.";
                internalOption.path = filesDir.getAbsolutePath();
                mountPoints.add(internalOption);
                for (File file : context.getExternalFilesDirs(null)) {
                    // A directory is offered only when it is non-null, mounted, a directory and
                    // writable. getExternalFilesDirs can return null entries for unavailable
                    // volumes, and each skipped entry is logged with either its path or a note
                    // that it was null.
                    if (file != null && Environment.getStorageState(file).equals(Environment.MEDIA_MOUNTED) && file.isDirectory()
                            && file.canWrite()) {
                        StorageOption externalOption = new StorageOption();
                        // The label drops the app-specific suffix "/Android/data/<package>/files"
                        // so the volume root shows. For a volume 40% free,
                        // "/storage/ABCD-1234/Android/data/<package>/files" becomes "External
                        // Storage /storage/ABCD-1234: 40% free.", while the stored path keeps the
                        // full directory.
                        externalOption.label = "External Storage " + file.getAbsolutePath()
                                .replace("/Android/data/" + LicenceState.getPackageName(context) + "/files", "")
                                + ": " + Math.round((double) file.getFreeSpace() / file.getTotalSpace() * 100.0)
                                + "% free.";
                        externalOption.path = file.getAbsolutePath();
                        StorageMountScanner.mountPoints.add(externalOption);
                    } else {
                        ErrorReporter2.dispatchLog(new LogWriter(context, 2, "XFA:StorageOptions",
                                "Ignoring un-writable point: "
                                + (file == null ? "Null location from getExternalFilesDirs()" : file.getAbsolutePath())), true);
                    }
                }
                StorageMountScanner.scanMountPoints(context);
            }
            // set the options from the mount scanner into preferences
            ListPreference listPreference = (ListPreference) getPreferenceScreen().findPreference("externalStorageLocation");
            // entries
            ArrayList<StorageOption> localMountPoints  = StorageMountScanner.mountPoints;
            // Entries (labels) and entry values (paths) are built from the same list in the same
            // order, so the label at index i maps to the path at index i and the ListPreference
            // stores the selected path.
            String[] localEntries = new String[ localMountPoints.size() ];
            for (int i = 0, ls = localMountPoints.size(); i < ls; i++)
            {
                localEntries[i] = localMountPoints.get(i).label;
            }
            listPreference.setEntries(localEntries);
            // values
            localMountPoints  = StorageMountScanner.mountPoints;
            String[] localEntryValues = new String[ localMountPoints.size() ];
            for (int i = 0, ls = localMountPoints.size(); i < ls; i++)
            {
                localEntryValues[i] = localMountPoints.get(i).path;
            }
            listPreference.setEntryValues(localEntryValues);
        }

        // Splash screen replacement
        if (!res.getBoolean(R.bool.prefs_replace_splash_enabled)) {
            CommonUtils.removePreferenceByKey(this, "splashScreenReplacement", prefCatDevice);
        } else {
            // Click handling for the splash entry is handed to SplashClickListener together with
            // this fragment.
            getPreferenceManager().findPreference("splashScreenReplacement").setOnPreferenceClickListener(new SplashClickListener(this));
        }

        // IF XMDS Version 4
        if (LicenceState.getXmdsVersion(getActivity().getApplicationContext(), true) >= 4) {
            // Hardware Key
            if (!res.getBoolean(R.bool.prefs_cms_hardware_key_enabled)) {
                // Under protocol 4 only the hardware key is pruned from the device category. The
                // orientation, boot, action-bar, screen-size, layout-expiry and update-window
                // items are pruned only for older versions.
                CommonUtils.removePreferenceByKey(this, "hardwareKey", prefCatDevice);
            }
        } else {
            // Orientation
            if (!res.getBoolean(R.bool.prefs_orientation_enabled)) {
                CommonUtils.removePreferenceByKey(this, "orientation", prefCatDevice);
            }
            // Start on boot
            if (!res.getBoolean(R.bool.prefs_start_on_boot_enabled)) {
                CommonUtils.removePreferenceByKey(this, "startOnBoot", prefCatDevice);
            }
            // Action bar mode -> actionBarMode
            if (!res.getBoolean(R.bool.prefs_action_bar_mode_enabled)) {
                CommonUtils.removePreferenceByKey(this, "actionBarMode", prefCatDevice);
            }
            // Action bar display duration -> actionBarDisplayDuration
            if (!res.getBoolean(R.bool.prefs_action_bar_duration_enabled)) {
                CommonUtils.removePreferenceByKey(this, "actionBarDisplayDuration", prefCatDevice);
            }
            // Preference screen dimensions -> screenDimensions
            if (!res.getBoolean(R.bool.prefs_prefs_screen_dimensions_enabled)) {
                CommonUtils.removePreferenceByKey(this, "screenDimensions", prefCatDevice);
            }
            // Expire Modified Layouts -> expireModifiedLayouts
            if (!res.getBoolean(R.bool.prefs_expire_modified_layouts_enabled)) {
                CommonUtils.removePreferenceByKey(this, "expireModifiedLayouts", prefCatDevice);
            }
            // Update Start Window -> updateStartWindow
            if (!res.getBoolean(R.bool.prefs_update_start_time_enabled)) {
                CommonUtils.removePreferenceByKey(this, "updateStartWindow", prefCatDevice);
            }
            // Update End Window -> updateEndWindow
            if (!res.getBoolean(R.bool.prefs_update_end_time_enabled)) {
                CommonUtils.removePreferenceByKey(this, "updateEndWindow", prefCatDevice);
            }
        }

        // Get the Debug category
        PreferenceCategory prefCatDebug = (PreferenceCategory)getPreferenceScreen().findPreference("pref_cat_debug");

        // Check root -> checkSu
        if(!res.getBoolean(R.bool.prefs_check_su_enabled)) {
            CommonUtils.removePreferenceByKey(this, "checkSu", prefCatDebug);
        } else {
            Preference checkSu = findPreference("checkSu");
            // The checkSu click goes to PreferenceClickHandler; the su check itself runs in
            // onEventAsync(CheckSuEvent), and its result lands in this preference's summary.
            checkSu.setOnPreferenceClickListener(new PreferenceClickHandler());
        }

        // Check For LetsEncrypt root CA
        if(!res.getBoolean(R.bool.prefs_check_lerootca_enabled)) {
            CommonUtils.removePreferenceByKey(this, "checkLeRootCa", prefCatDebug);
        } else {
            Preference leRootCa = findPreference("checkLeRootCa");
            // PreferenceClickListener takes a mode number: 0 here for the root-CA entry and 1 for
            // the backup entry below.
            leRootCa.setOnPreferenceClickListener(new PreferenceClickListener(0));
        }

        // Install with ADB -> installWithAdb
        if(! res.getBoolean(R.bool.prefs_install_with_adb_enabled)) {
            CommonUtils.removePreferenceByKey(this, "installWithAdb", prefCatDebug);
        }

        // Check date/time -> checkDateTimeOnStart
        if(! res.getBoolean(R.bool.prefs_check_datetime_on_start_enabled)) {
            CommonUtils.removePreferenceByKey(this, "checkDateTimeOnStart", prefCatDebug);
        }

        // Restart Wifi on connection failure
        if(!res.getBoolean(R.bool.prefs_restart_wifi_on_connection_failure_enabled)) {
            CommonUtils.removePreferenceByKey(this, "restartWifiOnConnectionFailure", prefCatDebug);
        }

        // Disable some parts of the preferences screen if in XMDS v3
        if (LicenceState.getXmdsVersion(getActivity().getApplicationContext(), true) == 3) {
            // Auto-restart enabled?
            if(! res.getBoolean(R.bool.prefs_auto_restart_enabled)) {
                // These debug items are pruned only when the protocol version is exactly 3. For
                // any other version, whatever the loaded layout holds is kept.
                CommonUtils.removePreferenceByKey(this, "autoRestart", prefCatDebug);
            }
            // Start on boot delay
            if(!res.getBoolean(R.bool.prefs_start_on_boot_delay_enabled)) {
                CommonUtils.removePreferenceByKey(this, "startOnBootDelay", prefCatDebug);
            }
            // Blacklist video -> blacklistVideo
            if(! res.getBoolean(R.bool.prefs_debug_blacklist_video_enabled)) {
                CommonUtils.removePreferenceByKey(this, "blacklistVideo", prefCatDebug);
            }
            // Use internal store for HTML resources
            // storeHtmlOnInternal
            if(! res.getBoolean(R.bool.prefs_store_html_on_internal_storage_enabled)) {
                CommonUtils.removePreferenceByKey(this, "storeHtmlOnInternal", prefCatDebug);
            }
            // Max log age -> maxLogAge
            if(! res.getBoolean(R.bool.prefs_max_log_age_enabled)) {
                CommonUtils.removePreferenceByKey(this, "maxLogAge", prefCatDebug);
            }
            // ScreenShot Endpoint Intent -> screenShotIntent
            if (!res.getBoolean(R.bool.prefs_screenshot_intent_enabled)) {
                CommonUtils.removePreferenceByKey(this, "screenShotIntent", prefCatDebug);
            }
            // WebView plugin state -> webViewPluginState
            if (!res.getBoolean(R.bool.prefs_webview_plugin_state_enabled)) {
                CommonUtils.removePreferenceByKey(this, "webViewPluginState", prefCatDebug);
            }
            // Hardware accelerated WebView mode -> hardwareAccelerateWebViewMode
            if (!res.getBoolean(R.bool.prefs_hardware_accelerate_webview_state_enabled)) {
                CommonUtils.removePreferenceByKey(this, "hardwareAccelerateWebViewMode", prefCatDebug);
            }
        }
        // Backup configuration
        if (!res.getBoolean(R.bool.prefs_backup_config_enabled) || !DeviceUtils.isSupportedDevice()) {
            // The backup and ADB-protection items need both their resource flag and
            // DeviceUtils.isSupportedDevice(); failing either check removes them.
            CommonUtils.removePreferenceByKey(this, "backup", prefCatDebug);
        } else {
            findPreference("backup")
                    .setOnPreferenceClickListener(new PreferenceClickListener(1));
        }
        // Prevent disabling adb
         if (!res.getBoolean(R.bool.prefs_prevent_disable_adb_enabled) || !DeviceUtils.isSupportedDevice()) {
             CommonUtils.removePreferenceByKey(this, "preventDisableAdb", prefCatDebug);
         }
     }

    // event handler

    /**
     * Check to see if we can obtain su/sh
     * @param event
     */
    public void onEventAsync(CheckSuEvent event)
    {
        // Runs on an EventBus async thread. On a build with is_system_uid set, shell access is
        // reported without searching for su. Otherwise su is looked up across
        // RootChecker.searchPaths, and its accessibility decides between the available and
        // not-available messages, which onEventMainThread shows on the UI thread.
        if (getResources().getBoolean(R.bool.is_system_uid))
        {
            EventBus.getDefault().post(new CheckSuResultEvent(getString(R.string.pref_sh_available)));
        }
        else
        {
            if (RootChecker.isAccessible(RootChecker.findBinary("su", RootChecker.searchPaths), true))
            {
                EventBus.getDefault().post(new CheckSuResultEvent(getString(R.string.pref_su_available)));
            }
            else
            {
                EventBus.getDefault().post(new CheckSuResultEvent(getString(R.string.pref_su_not_available)));
            }
        }
    }

    /**
     * Server Changed Event
     */
    public void onEventBackgroundThread(final ServerChangedEvent msg) {
        // Two CleanupTask runs are queued, first with mode 1 and then mode 0. Each gets
        // ErrorReporter2.INSTANCE as its lock and is submitted to that instance's executor, so
        // neither runs on this event thread.
        CleanupTask cleanupTask = new CleanupTask(this.getActivity().getApplicationContext(), 1);
        cleanupTask.lock = ErrorReporter2.INSTANCE;
        cleanupTask.lock.executor.execute(cleanupTask);
        CleanupTask cleanupTask2 = new CleanupTask(this.getActivity().getApplicationContext(), 0);
        cleanupTask2.lock = ErrorReporter2.INSTANCE;
        cleanupTask2.lock.executor.execute(cleanupTask2);
    }

    /**
     * Check results of onEventAsync.
     * @param event
     */
    public void onEventMainThread(CheckSuResultEvent event) {
        try {
            // If no preference with this key is on the screen, findPreference returns null and the
            // NullPointerException is dropped, so the result is ignored.
            findPreference("checkSu").setSummary(event.message);
        } catch (NullPointerException ignore) {
            // Do nothing
        }
    }

    @Override
    public final void onDestroy() {
        // Unregistering before super.onDestroy stops further deliveries to a fragment being torn
        // down; without it the bus would keep holding this instance.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Check results of onEventAsync.
     * @param event
     */
    public void onEventMainThread(LeRootCaResultEvent event) {
        try {
            // Same null handling as the su result: without a checkLeRootCa preference the message
            // is dropped.
            findPreference("checkLeRootCa").setSummary(event.message);
        } catch (NullPointerException ignore) {
            // Do nothing
        }
    }

    public void onEventAsync(CheckLeRootCaEvent event){
        try {
            // Runs on an EventBus async thread. It installs the root CA only when
            // RootCaInstaller.isInstalled() is false and then reports "installed"; otherwise it
            // reports "available". Any exception is logged, and its message becomes the summary
            // text.
            RootCaInstaller ca = new RootCaInstaller(this.getActivity().getApplicationContext());
            // install the root CA if it is not present yet
            if(!RootCaInstaller.isInstalled()) {
                ca.install();
                // success message
                EventBus.getDefault().post(new LeRootCaResultEvent(getString(R.string.pref_lerootca_installed)));
            } else {
                EventBus.getDefault().post(new LeRootCaResultEvent(getString(R.string.pref_lerootca_available)));
            }
        }catch (Exception ex){
            Log2.tag("XFA:SettingsFragment").error("Error checking LetsEncrypt Root CA from settings: %s", ex.getMessage());
            // error message
            EventBus.getDefault().post(new LeRootCaResultEvent(ex.getMessage()));
        }

    }

    /**
     * Gathers the CMS settings and wifi commands into JSON and posts them to the backup service.
     * It always ends by posting a BackupResultEvent whose message is "Backup completed." or the
     * exception message.
     */
    public void onEventAsync(final BackupConfigEvent event) {
        String msg = "";
        Response httpResponse = null;
        try {
            // Make the setup request
            final OkHttpClient client = LicenceState.httpClient.newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();

            // build all data for backup request
            JSONObject data =  new JSONObject();
            data.put("hardwareKey", XmdsConfig.hardwareKey);
            data.put("cmsUrl",  XmdsConfig.serverAddress);
            data.put("cmsKey",  XmdsConfig.serverKey);
            data.put("licenceKey", XmdsConfig.emailAddress);
            // java.time.Clock exists from API 26 (O), so older devices send no timeZone field; the
            // value is the zone ID text of the system default zone.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
               data.put("timeZone",  Clock.systemDefaultZone().getZone().toString());
            }

            // if wifi available save info
            JSONArray commands = new JSONArray();
            // With no commands stored the list is null, and there is no wifi information to add.
            for(Command c: XmdsConfig.commands == null ? new ArrayList<Command>() : (ArrayList<Command>) XmdsConfig.commands){
                // Each command gets its own try, so one malformed wifi entry is logged and skipped
                // while the others are still added. An example is an entry with fewer than three
                // fields, which makes param[2] throw.
                try {
                    // if of type wifi save configuration
                    if (c.commandString.startsWith("wifi|")) {
                        JSONObject cc = new JSONObject();
                        cc.put("command", c.commandString);
                        // The split is on literal "|" characters, and field 2 holds the
                        // certificate type; "wifi|a|p12" gives param[2] = "p12". An eighth field,
                        // when present, names a user-added CA file.
                        String[] param = c.commandString.split("\\|");

                        // if wifi has certificate save it
                        String certType = param[2];
                        // select only p12/pfx certificates
                        if (certType.equalsIgnoreCase("p12") || certType.equalsIgnoreCase("pfx")) {
                            // Only p12 and pfx types, compared case-insensitively, attach a
                            // certificate. The file found by FileManager.findLatestFile for that
                            // field is Base64-encoded with Android's DEFAULT flags, which wrap
                            // lines.
                            File certFile = FileManager.findLatestFile(getContext(), param[2]);
                            cc.put("certName", certFile);
                            cc.put("cert", Base64.encodeToString(Files.toByteArray(certFile), Base64.DEFAULT));
                        }

                        // if wifi has custom CA save it
                        if(param.length > 7){
                            String rootCaFilename = param[7];
                            cc.put("rootCaFilename", rootCaFilename);
                            // read the locally added CA
                            if (isPlainFileName(rootCaFilename)) {
                                String tt = DeviceAdmin.runShell(getContext(), "cat " + shellQuote("/data/misc/user/0/cacerts-added/" + rootCaFilename)).output.toString();
                                cc.put("rootCa", tt);
                            }
                        }
                        // add to request
                        commands.put(cc);
                    }
                }catch(Exception ex){
                    Log2.tag("XFA:SettingsFragment").error("BackupConfigEvent: unable to save wifi information");
                }
            }

            // add wifi information if available
            data.put("commands", commands);

            // build request object
           JSONObject request = new JSONObject();
           // The MAC address is sent with its colons removed, so "AA:BB:CC:DD:EE:FF" becomes
           // "AABBCCDDEEFF". The data field carries the earlier JSON serialized as a string, not
           // as a nested object.
           request.put("macAddress",DeviceUtils.getController(getContext().getApplicationContext()).getMacAddress().replace(":",""));
           request.put("platform","Android");
           request.put("device",Build.MODEL);
           request.put("data",data.toString());

            // define okHttp request object
            final Request httpRequest = new Request.Builder()
                    .url("https://service.example/api/rdm/backup")
                    .header("X-DSD-BCKP-PSK", "YOUR_BACKUP_PSK")
                    .post(RequestBody.create(request.toString(), MediaType.parse("application/json")))
                    .build();

            // get the response
            httpResponse = client.newCall(httpRequest).execute();

            // process status code
            if (!httpResponse.isSuccessful()) {
                // Any non-2xx status becomes an exception, so its message flows through the same
                // catch as network errors.
                throw new Exception("Backup failed. Cannot reach backup service or service returned a failure code");
            }

            msg = "Backup completed.";

        } catch (Exception e) {
            // A null exception message leaves msg null, and setSummary then shows no summary.
            msg = e.getMessage();
        }finally {
            // The response body is closed in finally, so the connection is released on both the
            // success and non-2xx paths; the body itself is never read.
            if(httpResponse != null && httpResponse.body() != null){
                httpResponse.body().close();
            }
        }

        // The result is posted whether the backup succeeded or failed, and
        // onEventMainThread(BackupResultEvent) writes it into the backup preference summary.
        BackupResultEvent result = new BackupResultEvent();
        result.message = msg;
        EventBus.getDefault().post(result);
    }

    /**
     * Accepts only a non-empty name with no "/" or NUL character that is neither "." nor "..", so
     * it cannot leave the directory it is appended to. For example, "ca.0" passes, while "../x"
     * and "a/b" fail.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\0') < 0
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as '\'' (close, escaped
     * quote, reopen), so the shell sees one literal word; for example, a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Check results of onEventAsync.
     * @param event
     */
    public void onEventMainThread(BackupResultEvent event) {
        try {
            // Same null handling as the other results: with no backup preference on the screen,
            // the message is dropped.
            findPreference("backup").setSummary(event.message);
        } catch (NullPointerException ignore) {
            // Do nothing
        }
    }

    /**
     * Runs on an EventBus background thread and moves each file that HiddenFileFilter accepts from
     * the old storage location to the new one, by copying and then deleting.
     */
    public void onEventBackgroundThread(final StoragePathChangedEvent event){

        File source = new File(event.oldLocation);
        File[] files = source.listFiles(new HiddenFileFilter());
        int failures = 0;

        for (File file : files)
        {
            String filename = file.getName();
            boolean result = false;
            File dest = new File(event.newLocation, filename);

            try
            {
                Files.copy(file, dest);
                // A file counts as moved only when the copy succeeds and the original is deleted.
                // A copy IOException leaves result false, and so does a failed delete after a good
                // copy, which leaves the file in both places.
                result = file.delete();
            }
            catch (IOException e)
            {
                // do nothing
            }

            // Only count those that couldn't be copied or deleted by this method
            if (!result)
            {
                failures++;
            }
        }

        // The log reports the number of files tried, not the number moved, followed by failures;
        // 10 files with 2 failures gives "Library move moved 10,2 failures.".
        ErrorReporter2.dispatchLog(new LogWriter(
                getActivity().getApplicationContext(),
                2,
                "setStorageLocation",
                "Library move moved " + files.length + "," + failures + " failures."
        ), true);
    }
}
