/*
 * Hosts the setup web page in a WebView and gathers the runtime permissions the player needs.
 * onCreate asks for overlay permission on most devices and routes /assets/ requests to an
 * AssetHandler. It then decides from the WebView provider's major version whether the page is
 * locked, and exposes a ConfigInterface bridge named Android to JavaScript with that flag. onStart
 * makes sure a hardware key exists, or hands over to LoadingActivity, before loading config.html,
 * and onDestroy stops the bridge.
 */
package uk.org.galrivio.wizard;

import routing.RequestRouter;

import setup.ConfigWebViewClient;
import app.tasks.ConfigInterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.common.base.Strings;
import com.signage.lab.R;

import app.device.DeviceUtils;

import webassets.AssetHandler;
import webassets.Route;
import webassets.WebViewReflection;

import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsConfig;

import app.scheduling.CriteriaManager;

public class ConfigActivity extends Activity {
    public WebView webView;
    /**
     * Set just before permissions are requested and cleared in onRequestPermissionsResult, so
     * onCreate does not queue a second request while one is still open.
     */
    public boolean permissionRequestPending = false;
    /**
     * Created in onCreate; onDestroy calls stop on it.
     */
    public ConfigInterface bridge;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log2.tag("ConfigActivity").verbose("onCreate");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_config);
        Xibo.markActive();

        String manufacturer = Build.MANUFACTURER;
        // Overlay permission is requested only from Android 11 on, only when it is not already
        // granted, and not on Amino, Sony or kiosk devices. The settings screen opens on top of
        // the activity without waiting for a result.
        if (!manufacturer.equalsIgnoreCase("Amino") && !manufacturer.equalsIgnoreCase("Sony") && !DeviceUtils.isKioskDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Settings.canDrawOverlays(getApplicationContext())) {
            Log2.tag("ConfigActivity").debug("onCreate: manage overlay permissions needed, requesting");
            Intent settingsIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            startActivity(settingsIntent);
        }

        // Routes are built from path and handler pairs. There is a single /assets/ entry, and each
        // pair becomes a Route handed to RequestRouter.
        ArrayList<Pair> routeList = new ArrayList<>();
        AssetHandler assetHandler = new AssetHandler(this);
        routeList.add(new Pair("/assets/", assetHandler));
        ArrayList<Route> routes = new ArrayList<>();
        for (Pair entry : routeList) {
            String path = (String) entry.first;
            AssetHandler handler = (AssetHandler) entry.second;
            routes.add(new Route(path, handler));
        }

        RequestRouter requestRouter = new RequestRouter(routes, 13);
        this.webView = this.findViewById(R.id.configWebView);
        ConfigWebViewClient configWebViewClient = new ConfigWebViewClient(requestRouter);
        this.webView.setWebViewClient(configWebViewClient);
        // JavaScript must be enabled for the page to call the Android bridge added below.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);

        // locked ends up true when the SDK is below 26 or the provider's major version is below
        // 80. It is false when no provider is found or any step throws.
        boolean locked;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                Context context = getApplicationContext();
                PackageInfo webViewInfo = null;
                PackageInfo currentWebViewPackage;
                if (Build.VERSION.SDK_INT >= 26) {
                    currentWebViewPackage = WebView.getCurrentWebViewPackage();
                } else {
                    try {
                        currentWebViewPackage = WebViewReflection.getLoadedWebViewPackageInfo();
                    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        currentWebViewPackage = null;
                    }
                }

                if (currentWebViewPackage != null) {
                    webViewInfo = currentWebViewPackage;
                } else {
                    // Fall back to asking the WebView update service for the provider package
                    try {
                        // Static method called through reflection. Any lookup failure, or an
                        // unknown package name, leaves webViewInfo null, which later gives locked
                        // = false.
                        String providerPackage = (String) Class.forName("android.webkit.WebViewUpdateService")
                                .getMethod("getCurrentWebViewPackageName").invoke(null);
                        if (providerPackage != null) {
                            PackageManager packageManager = context.getPackageManager();
                            webViewInfo = packageManager.getPackageInfo(providerPackage, 0);
                        }
                    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | PackageManager.NameNotFoundException e) {
                        webViewInfo = null;
                    }
                }

                if (webViewInfo == null) {
                    locked = false;
                } else {
                    String packageName = webViewInfo.packageName;
                    String versionString = webViewInfo.versionName;
                    int versionCode = webViewInfo.versionCode;

                    Log2.tag("ConfigActivity").verbose("onCreate: WebViewInfo, WebView Provider: " + packageName);
                    Log2.tag("ConfigActivity").verbose("onCreate: WebViewInfo, WebView Provider Version: " + versionString + " (" + versionCode + ")");
                    // The major version is the text before the first dot; for example,
                    // "79.0.3945.136" gives 79, which locks. A name that is not numeric, or a null
                    // versionName, throws, and the outer catch sets locked to false.
                    int version = Integer.parseInt(versionString.split("\\.")[0]);
                    locked = version < 80;
                }
            } else {
                locked = true;
            }
        } catch (Exception exception) {
            Log2.tag("ConfigActivity").error("onCreate: unable to detect WebView version");
            locked = false;
        }

        Context context = this.getApplicationContext();
        WebView webView = this.webView;
        // CriteriaManager carries this activity and the lock flag into the bridge.
        CriteriaManager proxy = new CriteriaManager();
        proxy.storage = this;
        proxy.locked = locked;
        this.bridge = new ConfigInterface(context, webView, proxy);
        // Page scripts reach the bridge through the global name Android.
        this.webView.addJavascriptInterface(this.bridge, "Android");

        // Runs only while no earlier request is still waiting for its result.
        if (!this.permissionRequestPending) {
            List<String> missingPermissions = new ArrayList<>();
            if (this.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
            }

            if (this.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }

            if (this.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.ACCESS_FINE_LOCATION");
            }

            // All-files access is asked only above API level 30, and only on devices that need it
            // or on kiosks.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && ((DeviceUtils.needsAllFilesAccess() || DeviceUtils.isKioskDevice()) && this.checkSelfPermission("android.permission.MANAGE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
                missingPermissions.add("android.permission.MANAGE_EXTERNAL_STORAGE");
            }

            // Media image access is asked from API level 33 on, except on Amino devices.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && !Build.MANUFACTURER.equalsIgnoreCase("Amino") && this.checkSelfPermission("android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.READ_MEDIA_IMAGES");
            }

            if (DeviceUtils.isAmazonDevice() && this.checkSelfPermission("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT") != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT");
            }

            if (missingPermissions.isEmpty()) {
                Log2.tag("ConfigActivity").debug("onStart: All protected permissions are granted.");
            } else {
                Log2.tag("ConfigActivity").debug("onStart: requesting %s.", missingPermissions.toString());
                this.permissionRequestPending = true;
                // Request code 1 is the code that onRequestPermissionsResult checks for.
                this.requestPermissions(missingPermissions.toArray(new String[0]), 1);
            }
        }
    }

    @Override
    public final void onDestroy() {
        this.bridge.stop();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared for any request code, so a later onCreate may ask again.
        this.permissionRequestPending = false;
        if (requestCode == 1) {

            int index = 0;

            // permissions and grantResults are parallel arrays, so index pairs each result with
            // its permission name. Results are only logged, and denial does not block the page.
            for (int result : grantResults) {
                String name = permissions[index];
                if (result == PackageManager.PERMISSION_GRANTED) {
                    Log2.tag("ConfigActivity").debug("onRequestPermissionsResult: %s permission granted", name);
                } else {
                    Log2.tag("ConfigActivity").error("onRequestPermissionsResult: %s permission denied", name);
                }

                ++index;
            }

        }
    }

    @Override
    public final void onStart() {
        Log2.tag("ConfigActivity").verbose("onStart");
        super.onStart();
        // With no stored hardware key, the device manager either supplies one, which is saved, or
        // the user is sent to LoadingActivity and the page is not loaded.
        if (Strings.isNullOrEmpty(XmdsConfig.hardwareKey)) {
            if (!DeviceUtils.getManager(getApplicationContext()).needsHardwareKey()) {
                XmdsConfig.setHardwareKey(this.getApplicationContext(), DeviceUtils.getManager(getApplicationContext()).getHardwareKey());
            } else {
                Intent loadingIntent = new Intent(this, LoadingActivity.class);
                startActivity(loadingIntent);
                return;
            }
        }

        DeviceUtils.getManager(getApplicationContext()).refresh();
        XmdsServiceReceiver.cancelAlarm(this.getApplicationContext());
        // Loaded on every start, so returning to the activity reloads the page from the start.
        this.webView.loadUrl("file:///android_asset/config/config.html");
        this.webView.requestFocus();
    }
}
