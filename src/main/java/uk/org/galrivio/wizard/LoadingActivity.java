/*
 * Shows a loading screen while the player has no hardware key, and finishes at once if a key is
 * already set. Otherwise, on Amazon devices it requests a device-management permission if not
 * granted, and only logs the outcome. While started, it runs a background task every second on a
 * single-thread scheduler that onStart creates or recreates and onStop shuts down.
 */
package uk.org.galrivio.wizard;

import app.tasks.BackgroundRunnable;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Strings;
import com.signage.lab.R;

import app.device.DeviceUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsConfig;

public class LoadingActivity extends Activity {
    public static final int NO_FLAG = 0;
    /**
     * Created with the activity and replaced in onStart after onStop has shut it down, because a
     * shut-down executor rejects new tasks.
     */
    public ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public boolean permissionPending = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log2.tag("LoadingActivity").verbose("onCreate");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_loading);
        Xibo.markActive();
        // A non-empty key means setup is already done, so no permission is requested.
        if (!Strings.isNullOrEmpty(XmdsConfig.hardwareKey)) {
            Log2.tag("LoadingActivity").verbose("onStart: hardware key already set");
            this.finish();
        } else {
            // permissionPending blocks a second request while one is outstanding and is cleared in
            // onRequestPermissionsResult.
            if (!this.permissionPending && DeviceUtils.isAmazonDevice()) {
                if (this.checkSelfPermission("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT") != PackageManager.PERMISSION_GRANTED) {
                    this.permissionPending = true;
                    this.requestPermissions(new String[]{"com.amazon.ads.ema.permission.DEVICE_MANAGEMENT"}, 1001);
                }
            }

        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This is cleared before the request code is checked, so a result for any code allows a
        // new request.
        this.permissionPending = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            int index = 0;
            // permissions and grantResults are parallel arrays, and index pairs each result with
            // its name. An empty array, as on a cancelled request, logs nothing.
            for (int result : grantResults) {
                String name = permissions[index];
                if (result == PackageManager.PERMISSION_GRANTED) {
                    Log2.tag("LoadingActivity").debug("onRequestPermissionsResult: %s permission granted", name);
                } else {
                    Log2.tag("LoadingActivity").error("onRequestPermissionsResult: %s permission denied", name);
                }

                ++index;
            }
        }

    }

    @Override
    public final void onStart() {
        Log2.tag("LoadingActivity").verbose("onStart");
        super.onStart();
        final Handler handler = new Handler(Looper.getMainLooper());
        // This is a new counter from zero on each start, so a restart resets it.
        final AtomicInteger count = new AtomicInteger();
        // onStop shut the executor down, so a restart takes a new one
        if (this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadScheduledExecutor();
        }
        // The first run is immediate, and each later run starts one second after the previous one
        // ends, so runs never overlap.
        this.executor.scheduleWithFixedDelay(new BackgroundRunnable(this, 0, count, handler), 0L, 1L, TimeUnit.SECONDS);
    }

    @Override
    public final void onStop() {
        Log2.tag("LoadingActivity").verbose("onStop");

        if (!this.executor.isShutdown()) {
            // With default policy, shutdown cancels further periodic runs but lets a run already
            // in progress finish.
            this.executor.shutdown();
        }

        super.onStop();
    }
}
