/*
 * Logs each attached USB device as supported or unsupported. A device counts as supported when its
 * vendor and product ids match any of four code tables through GeofenceChecker.matches, or when it
 * exposes an interface of class 10. Only the debug log is affected; nothing else is done with the
 * device.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.geo.GeofenceChecker;

import app.table.CodeTable;
import table.LegacyCodeTable;
import app.table.ExtraCodeTable;
import app.table.FirstCodeTable;

import uk.org.galrivio.log.Log2;

/**
 * Logs whether an attached USB device is supported.
 */
public class UsbDeviceAttachedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions delivered to this receiver are ignored without logging.
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            // Get the usb device from the intent
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (device != null) {
                int vendorId = device.getVendorId();
                int productId = device.getProductId();
                // The checks run in order and stop at the first match, so the interface scan only
                // happens when no table matches.
                if (GeofenceChecker.matches(LegacyCodeTable.codes, vendorId, productId)
                        || GeofenceChecker.matches(CodeTable.codes, vendorId, productId)
                        || GeofenceChecker.matches(ExtraCodeTable.codes, vendorId, productId)
                        || GeofenceChecker.matches(FirstCodeTable.codes, vendorId, productId)
                        || hasCdcDataInterface(device)) {
                    // The log reports the device id from getDeviceId, not the product id used in
                    // the match.
                    Log2.tag(UsbDeviceAttachedReceiver.class.getSimpleName()).debug("onReceive: Supported USB Device attached: vendorId = %s, deviceId = %s, name = %s", device.getVendorId(), device.getDeviceId(), device.getDeviceName());
                } else {
                    Log2.tag(UsbDeviceAttachedReceiver.class.getSimpleName()).debug("onReceive: Unsupported USB Device attached: vendorId = %s, deviceId = %s", device.getVendorId(), device.getDeviceId());
                }
            } else {
                Log2.tag(UsbDeviceAttachedReceiver.class.getSimpleName()).debug("onReceive: No USB Device");
            }
        }
    }

    // Interface class 10 is the USB CDC data class
    private static boolean hasCdcDataInterface(UsbDevice device) {
        int INTERFACE_CLASS = 10;
        int interfaceCount = device.getInterfaceCount();
        // Scans interfaces 0 to count minus one; a device with no interfaces skips the loop and
        // returns false.
        for (int i = 0; i <= interfaceCount - 1; i++) {
            if (device.getInterface(i).getInterfaceClass() == INTERFACE_CLASS)
                return true;
        }
        return false;
    }
}
