/*
 * A device type that adds nothing to DeviceBase beyond its constructor.
 */
package dscs;

import android.content.Context;

import app.device.DeviceBase;

public final class DscsDevice extends DeviceBase {
    public DscsDevice(Context context) {
        super(context);
    }
}
