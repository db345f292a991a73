package app.device;

/**
 * The device as the player names it before the CMS does: its hardware key, once the controller
 * has it.
 */
public final class DeviceInfo {
    public final DeviceBase device;

    public DeviceInfo(DeviceBase device) {
        this.device = device;
    }

    public boolean needsLoading() {
        // True while the hardware key has to come from a vendor service.
        return this.device.needsHardwareKey();
    }

    public String getName() {
        // The hardware key, not a display name.
        return this.device.getHardwareKey();
    }
}
