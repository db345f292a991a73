/*
 * Runs one of two jobs chosen by kind, taking its inputs from the untyped target, argument and
 * extra fields, which each kind casts to its own types. Kind 0 tries to read the device serial
 * number for a LoadingActivity, stores it as the hardware key, shuts down the activity's executor
 * and posts an ExpiryTask to the Handler passed as extra; after repeated failures it uses the
 * installation id instead. Kind 4 copies a file for a TpvDevice and sends a broadcast naming the
 * copy and this app's package. Any other kind does nothing.
 */
package app.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;


import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;


import app.device.DeviceUtils;
import app.reporting.BaseConverter;
import app.stat.LogWriter;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.wizard.LoadingActivity;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.XmdsConfig;
import tpv.TpvDevice;

public final class BackgroundRunnable implements Runnable {
    /**
     * Selects the job in run(); only 0 and 4 are handled.
     */
    public final int kind;
    public final Object target;
    public final Object argument;
    public final Object extra;

    public BackgroundRunnable(final Object target, final int kind, final Object argument, Object extra) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                LoadingActivity loadingActivity = (LoadingActivity) target;
                int flags = LoadingActivity.NO_FLAG;
                // The counter is incremented before the check, so the logged value is the number
                // of this attempt.
                AtomicInteger throttle = (AtomicInteger) argument;
                throttle.getAndIncrement();
                Log2.tag("LoadingActivity").verbose("onStart: attempt to get serial number, %s", throttle.get());
                String serial = DeviceUtils.getController(loadingActivity.getApplicationContext()).getDeviceId();
                // On success the serial wins and the fallback below is skipped by the break.
                if (!Strings.isNullOrEmpty(serial)) {
                    XmdsConfig.setHardwareKey(loadingActivity.getApplicationContext(), serial);
                    loadingActivity.executor.shutdown();
                    ((Handler) this.extra).post(new ExpiryTask(loadingActivity, 2));
                    break;
                }
                // Attempts 1 to 5 with an empty serial just return; on the sixth run the counter
                // is 6, which is greater than 5, so the installation id becomes the hardware key.
                if (throttle.get() > 5) {
                    Log2.tag("LoadingActivity").error("onStart: unable to get serial number, using a random one");
                    ErrorReporter2.dispatchLog(new LogWriter(loadingActivity.getApplicationContext(),
                            "Other", "both", null, "Device serial number not available, using a random one"), true);
                    // The executor is shut down and ExpiryTask posted exactly as in the success
                    // branch, so both paths continue the same way.
                    XmdsConfig.setHardwareKey(loadingActivity.getApplicationContext(), BaseConverter.getInstallationId(loadingActivity.getApplicationContext()));
                    loadingActivity.executor.shutdown();
                    ((Handler) this.extra).post(new ExpiryTask(loadingActivity, 2));
                }
                break;
            }

            case 4: {
                TpvDevice file = (TpvDevice) target;
                File receiver = (File) argument;
                File body = (File) this.extra;

                Context context = file.baseContext;
                try {
                    // Copies the bytes of the argument file into the extra file, replacing its
                    // contents.
                    Files.asByteSource(receiver).copyTo(Files.asByteSink(body));
                    Log2.tag("Ppds").debug("installApk: APK copied to %s", body.getAbsolutePath());
                    String packageName = LicenceState.getPackageName(context);
                    Intent broadcast = new Intent();
                    broadcast.setAction("php.intent.action.UPDATE_APK");
                    broadcast.putExtra("filePath", body.getAbsolutePath());
                    broadcast.putExtra("packageName", packageName);
                    broadcast.putExtra("activityName", "uk.org.galrivio.player.Player");
                    broadcast.putExtra("isAllowDowngrade", true);
                    broadcast.putExtra("keep", false);
                    // The extra flag is added only on API 26 and later.
                    if (Build.VERSION.SDK_INT >= 26) {
                        broadcast.addFlags(16777216);
                    }
                    context.sendBroadcast(broadcast);
                    Log2.tag("Ppds").debug("installApk: Broadcast sent, package name: %s", packageName);
                } catch (Exception e) {
                    Log2.tag("Ppds").debug("installApk: %s", e.getMessage());
                }
                break;
            }

        }
    }
}
