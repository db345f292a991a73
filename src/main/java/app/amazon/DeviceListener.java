/*
 * Reacts to a bound service dying by dropping the owner's binding, so the owner's next service
 * request binds again. The amazon path unbinds the connection, unlinks the owner's death recipient
 * from the proxy's remote binder, and clears rdmService. The hisense path does the same with the
 * Hisense device's fields. The type chosen at construction picks the path, and the owner must be
 * of the matching class.
 */
package app.amazon;

import android.os.IBinder;

import hisenseaidl.HisenseAidlProxy;

import ema.ipc.DeviceManagementProxy;

import hisense.HisenseDevice;

import app.device.DeviceBase;

import uk.org.galrivio.log.Log2;

public final class DeviceListener implements IBinder.DeathRecipient {
    public final DeviceBase
        owner;

    public final int
        type;

    // Creates a binder death listener for the given device type
    public DeviceListener(DeviceBase owner, int type) {
        this.owner = owner;
        this.type  = type;
    }

    @Override
    public void binderDied() {
        // Only AMAZON (0) takes the first branch. Any other value is treated as Hisense, and the
        // cast there throws if the owner is not a HisenseDevice.
        switch (type) {
        case AMAZON:
            amazon();
            break;

        default:
            hisense();
            break;
        }
    }

    private void amazon() {
        Log2.tag("Amazon")
            .error("binderDied");

        var amazon = (AmazonDeviceController)owner;
        // The null check lets a repeated death notification pass without unbinding twice.
        if (amazon.rdmService != null) {
            amazon.context.unbindService(amazon.serviceConnection);
            ((DeviceManagementProxy) amazon.rdmService).remote.unlinkToDeath(amazon.deathRecipient, 0);
            // Clearing the field is what makes getRdmService start a new bind on its next call.
            amazon.rdmService = null;
        }
    }

    private void hisense() {
        Log2.tag("Hisense")
            .error("binderDied");

        var hisense = (HisenseDevice)owner;
        if (hisense.service != null) {
            var connection = hisense.serviceConnection;
            hisense.context.unbindService(connection);
            ((HisenseAidlProxy) hisense.service).remote.unlinkToDeath(hisense.deviceListener, 0);
            hisense.service = null;
        }
    }

    static final int
        AMAZON   = 0;

}
