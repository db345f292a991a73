/*
 * Abstract Binder base for this interface, declaring one constant, baseCode, set to 0.
 */
package ema.ipc;

import android.os.Binder;

public abstract class DeviceManagementStub extends Binder implements IDeviceManagement {
    public static final int baseCode = 0;
}
