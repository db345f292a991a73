/*
 * Drives a device through a device-management service that is bound by component name. Every
 * service call goes through getRdmService, which starts a new bind and throws while no binder is
 * held. The serial number is cached after its first successful fetch. The network status is shared
 * by the IP and MAC lookups and refetched once it is older than three minutes. Screen power and
 * setMute first query the service, then schedule the real work on a single-thread executor 500 ms
 * later. Methods that reach the service through getRdmService catch failures, log them and return
 * null, false or nothing.
 */
package app.amazon;

import app.quavalor.ServiceConnectionAdapter;

import app.device.DeviceBase;

import app.tasks.DeviceRunnable;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.NetworkStatus;

import ema.ipc.DeviceManagementProxy;
import ema.ipc.IDeviceManagement;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.XmdsTask;

public final class AmazonDeviceController extends DeviceBase {
    public AmazonDeviceController(Context context) {
        super(context);
        this.context = context;
        // Starts a day in the past so the age test never counts it as fresh; networkStatus is also
        // null at first, so the first lookup always fetches.
        this.lastNetworkCheck = new LocalDateTime().minusDays(1);
        // Android binding is asynchronous, so calls made before rdmService is assigned fail in
        // getRdmService and retry the bind.
        bindService();
    }

    /*
     * Interface implementation:
     */

    @Override
    public void setMute(boolean state) {
        Log2.tag("Amazon").verbose("setMute");

        try {
            ((DeviceManagementProxy) getRdmService()).queryStatus();
            // queryStatus runs first, so a missing or failing service throws here and nothing is
            // scheduled; the change itself runs 500 ms later on the executor thread.
            executor.schedule(new DeviceRunnable(1, this, state),
                500, TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            Log2.tag("Amazon").error("reboot: e = %s", e.getMessage());
        }
    }

    @Override
    public boolean needsHardwareKey() {
        return true;
    }

    @Override
    public String getSerialNumber() {
        try {
            // Only a 200 response is cached. An error response throws before the assignment, so
            // the next call asks the service again.
            if (deviceInfo == null) {
                var info = ((DeviceManagementProxy) getRdmService()).getDeviceInfo();
                if (info.code != 200) {
                    throw new Exception("Amazon API returned error code: " + info.code);
                }
                deviceInfo = info;
            }

            return deviceInfo.data.dsn;

        } catch (Exception e) {
            Log2.tag("Amazon").error("getSerialNumber: e = %s", e.getMessage());
        }
        return null;
    }

    @Override
    public void reboot() {
        try {
            ((DeviceManagementProxy) getRdmService()).queryMode();

        } catch (Exception e) {
            Log2.tag("Amazon").error("reboot: e = %s", e.getMessage());
        }
    }

    @Override
    public void screenOn() {
        Log2.tag("Amazon").verbose("screenOn");

        try {
            ((DeviceManagementProxy) getRdmService()).queryStatus();
            executor.schedule(new ScreenPowerTask(this, ScreenPowerTask.ON),
                500, TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            Log2.tag("Amazon").error("screenOn: e = %s", e.getMessage());
        }
    }

    @Override
    public void screenOff() {
        Log2.tag("Amazon").verbose("screenOff");

        try {
            ((DeviceManagementProxy) getRdmService()).queryStatus();
            executor.schedule(new ScreenPowerTask(this, ScreenPowerTask.OFF),
                500, TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            Log2.tag("Amazon").error("screenOff: e = %s", e.getMessage());
        }
    }

    @Override
    public String getIpAddress() {
        try {
            // Example: a status fetched at minute 0 is reused by a call at minute 2; a call at
            // minute 4 finds lastNetworkCheck before minute 1 and fetches again.
            if ((networkStatus == null) || (lastNetworkCheck.isBefore(new LocalDateTime().minusMinutes(3)))) {
                var status = ((DeviceManagementProxy) getRdmService()).getNetworkStatus();
                if (status.code != 200) {
                    throw new Exception("Amazon API returned error code: " + status.code);
                }
                networkStatus = status;
                lastNetworkCheck = new LocalDateTime();
            }
            return networkStatus.data.wifi.ipAddress;

        } catch (Exception e) {
            Log2.tag("Amazon").error("getIpAddress: e = %s", e.getMessage());
        }
        return null;
    }

    @Override
    public String getMacAddress() {
        try {
            // Uses the same cache and timestamp as getIpAddress, so a refresh by either method
            // serves both.
            if ((networkStatus == null) || (lastNetworkCheck.isBefore(new LocalDateTime().minusMinutes(3)))) {
                var status = ((DeviceManagementProxy) getRdmService()).getNetworkStatus();
                if (status.code != 200) {
                    throw new Exception("Amazon API returned error code: " + status.code);
                }
                networkStatus = status;
                lastNetworkCheck = new LocalDateTime();
            }
            return networkStatus.data.wifi.macAddress;

        } catch (Exception e) {
            Log2.tag("Amazon").error("getMacAddress: e = %s", e.getMessage());
        }
        return null;
    }

    @Override
    public void disconnect() {
        // Unbinds only while a binder is held; rdmService itself is left as it is.
        if (rdmService != null) {
            context.unbindService(serviceConnection);
        }
    }

    @Override
    public boolean takeScreenshot() {
        Log2.tag("Amazon").verbose("takeScreenshot");

        try {
            // True means the decoded bitmap was handed to the asynchronous submitter, not that it
            // was delivered.
            var screenshot = ((DeviceManagementProxy) getRdmService()).getScreenshot();
            if (screenshot.code != 200) {
                throw new Exception("Amazon API returned error code: " + screenshot.code);
            }
            var data = screenshot.data.imageData;
            var bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            ErrorReporter2.submitXmdsAsync(new XmdsTask(context, bitmap, 1));

            // Success
            return true;

        } catch (Exception e) {
            Log2.tag("Amazon").error("takeScreenshot: e = %s", e.getMessage());
        }
        return false;
    }

    /*
     * Service binding helper functions:
     */

    public void bindService() {
        try {
            var intent = new Intent();
            // Targets the service by explicit package and class, and BIND_AUTO_CREATE starts it if
            // it is not already running.
            intent.setClassName("com.amazon.ads.ema.sys",
                "com.amazon.ads.ema.service.DeviceManagementService");
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            Log2.tag("Amazon").warn("bindService failed, e = %s", e.getMessage());
        }
    }

    public IDeviceManagement getRdmService() throws Exception {
        // Reads the field once into a local, so a death callback that clears rdmService between
        // the check and the return cannot make this return null.
        var service = rdmService;
        if (service == null) {
            bindService();
            throw new Exception("RDM service not ready");
        }
        return service;
    }

    public IDeviceManagement rdmService;

    /*
     * Cached results of service queries:
     */

    public DeviceInfo deviceInfo;

    public NetworkStatus networkStatus;

    /*
     * Device properties
     */

    public final Context context;

    /**
     * The same instance is passed to unlinkToDeath when DeviceListener handles a dead binder.
     */
    public final DeviceListener deathRecipient = new DeviceListener(this, DeviceListener.AMAZON);

    public final ServiceConnectionAdapter serviceConnection =
        new ServiceConnectionAdapter(this, 1);

    public LocalDateTime lastNetworkCheck;

    /**
     * One thread, so the delayed power and mute tasks run one at a time in order of their due
     * time.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
}
