/*
 * Runs the delayed half of AmazonDeviceController's screenOn and screenOff on its executor thread.
 * It reads the HDMI status and changes display power only when the display is connected and not
 * already in the wanted state. A mode of ON (0) powers on, and any other value powers off.
 * Failures are logged rather than thrown, so an error does not escape the scheduled task. Two
 * service calls are made, each through getRdmService, so the binder can be lost between them.
 */
package app.amazon;

import com.amazon.ads.ema.api.model.HdmiData;
import com.amazon.ads.ema.api.model.HdmiStatus;

import ema.ipc.DeviceManagementProxy;

import uk.org.galrivio.log.Log2;

public final class ScreenPowerTask implements Runnable {
    public final AmazonDeviceController
        device;

    public ScreenPowerTask(AmazonDeviceController device, int mode) {
        this.mode = mode;
        this.device = device;
    }

    @Override
    public void run() {
        // Only ON selects powerOn; OFF or any other value powers off.
        switch (mode) {
        case ON:
            powerOn();
            break;

        default:
            powerOff();
            break;
        }
    }

    // Turns the display on if HDMI is connected and the display is off
    private void powerOn() {
        try {
            HdmiStatus status = ((DeviceManagementProxy) device.getRdmService()).getHdmiStatus();
            // Example: status 200, connected and already on returns with no further call; status
            // 200, connected and off calls setDisplayPower(true); status 200 but disconnected
            // reaches the throw below and logs code 200.
            if (status.code == 200) {
                HdmiData data = status.data;
                if (data.connected) {
                    if (!data.power.displayOn
                            && ((DeviceManagementProxy) device.getRdmService()).setDisplayPower(true).code != 200) {
                        throw new Exception("Amazon API returned error code: " + status.code);
                    }
                    return;
                }
            }
            // Reached when the status code is not 200 or HDMI is not connected; both cases end up
            // in the error log.
            throw new Exception("Amazon API returned error code: " + status.code);

        } catch (Exception e) {
            Log2.tag("Amazon").error("screenOn: e = %s", e.getMessage());
        }
    }

    // Turns the display off if HDMI is connected and the display is on
    private void powerOff() {
        try {
            HdmiStatus status = ((DeviceManagementProxy) device.getRdmService()).getHdmiStatus();
            if (status.code == 200) {
                HdmiData data = status.data;
                if (data.connected) {
                    // Mirrors powerOn: a display that is already off is left alone, and one that
                    // is on is switched off.
                    if (data.power.displayOn
                            && ((DeviceManagementProxy) device.getRdmService()).setDisplayPower(false).code != 200) {
                        throw new Exception("Amazon API returned error code: " + status.code);
                    }
                    return;
                }
            }
            throw new Exception("Amazon API returned error code: " + status.code);

        } catch (Exception e) {
            Log2.tag("Amazon").error("screenOff: e = %s", e.getMessage());
        }
    }

    public final int
        mode;

    static final int
        ON    = 0,
        OFF   = 1;
}
