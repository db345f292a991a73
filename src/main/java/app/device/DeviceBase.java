/*
 * Default device controller built only on Android APIs. It mutes the music stream through
 * AudioManager, takes the serial from the ANDROID_ID secure setting, and routes reboot, clock and
 * time-zone changes through DeviceAdmin. IP and MAC come from the first IPv4 address of an
 * interface that is up and not loopback. Hooks with nothing to do here are empty, or return null,
 * -1 or false, and installApk always throws. Each ResourceCache method at the end delegates to
 * exactly one device method, so overriding that device method in a subclass also changes the
 * ResourceCache call.
 */
package app.device;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import app.geometry.HitArea;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.device.DeviceAdmin;

/**
 * Controller for a device with no vendor service: plain Android calls, device-owner where needed.
 * Vendor controllers override what their service does.
 */
public class DeviceBase implements ResourceCache {
    public final Context baseContext;

    public DeviceBase(Context context) {
        this.baseContext = context;
    }

    /**
     * Flag 0 asks for no volume UI and no sound; only STREAM_MUSIC is muted or unmuted.
     */
    public void setMute(boolean mute) {
        ((AudioManager) this.baseContext.getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    public String getSerialNumber() {
        // Subclasses can override this while getDefaultSerialNumber stays the ANDROID_ID fallback
        // they can still call.
        return getDefaultSerialNumber();
    }

    public String getDefaultSerialNumber() {
        return Settings.Secure.getString(this.baseContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // True where the serial comes from a vendor service: LoadingActivity then waits for it
    public boolean needsHardwareKey() {
        return false;
    }

    public String getHardwareKey() {
        // Because this calls the overridable getSerialNumber, a subclass's serial also becomes the
        // hardware key unless this is overridden too.
        return getSerialNumber();
    }

    public void reboot() {
        DeviceAdmin.reboot(this.baseContext);
    }

    public void screenOn() {
    }

    public void screenOff() {
    }

    public String getIpAddress() {
        InetAddress address = findAddress();
        return address == null ? null : address.getHostAddress();
    }

    public String getMacAddress() {
        try {
            InetAddress address = findAddress();
            // The MAC is read from the interface owning the chosen address; any exception along
            // the way makes the method return null.
            byte[] mac = address == null ? null : NetworkInterface.getByInetAddress(address).getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // Each byte becomes two uppercase hex digits joined by colons, e.g. bytes 0x0A,
                // 0x1B give "0A:1B"; Formatter prints a negative byte unsigned, so (byte) -1 gives
                // "FF".
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // The first IPv4 address of an interface that is up and not loopback
    private static InetAddress findAddress() {
        try {
            // Interfaces are scanned in the order the system lists them, and the first IPv4 match
            // wins, so IPv6-only interfaces are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when no interface qualifies or enumeration threw, which callers see as a null IP
        // or MAC.
        return null;
    }

    public void disconnect() {
    }

    public boolean takeScreenshot() {
        return false;
    }

    public void installApk(File file, boolean isFirst) throws Exception {
        // Devices without an installer fail every install, so callers must be ready for the
        // exception.
        throw new Exception("No device installer");
    }

    public String getCurrentInputSource() {
        return null;
    }

    public int getBacklight() {
        return -1;
    }

    public void setTime(LocalDateTime dateTime) {
        DeviceAdmin.setTime(this.baseContext, dateTime);
    }

    public void setActivityTime(LocalDateTime dateTime) {
        // Unless overridden, the activity time sets the system clock just like setTime.
        setTime(dateTime);
    }

    public void setTimeZone(String timeZone) {
        DeviceAdmin.setTimeZone(this.baseContext, timeZone);
    }

    public HitArea getDisplayBounds() {
        return null;
    }

    public HitArea getScreenBounds() {
        // Unless overridden, the screen bounds are the display bounds, which default to null.
        return getDisplayBounds();
    }

    public void setDeviceOrientation(int degrees) {
    }

    public void setAutoStart() {
    }

    public boolean isQuavalorDevice() {
        return DeviceUtils.isQuavalorDevice();
    }

    /*
     * ResourceCache
     */

    @Override
    public String getName() {
        // Each ResourceCache call maps to a single device call, e.g. setActive(true) mutes audio
        // and reset reboots; keep these pairs in step when either side changes.
        return getCurrentInputSource();
    }

    @Override
    public void setActive(boolean active) {
        setMute(active);
    }

    @Override
    public int getVersion() {
        return getBacklight();
    }

    @Override
    public String getDeviceId() {
        return getSerialNumber();
    }

    @Override
    public void start() {
        screenOn();
    }

    @Override
    public void stop() {
        screenOff();
    }

    @Override
    public void saveSnapshot(File file, boolean flag) throws Exception {
        installApk(file, flag);
    }

    @Override
    public HitArea getConfig() {
        return getDisplayBounds();
    }

    @Override
    public void reset() {
        reboot();
    }

    @Override
    public void setToken(String token) {
        setTimeZone(token);
    }

    @Override
    public boolean isRunning() {
        return takeScreenshot();
    }

    @Override
    public String getStatus() {
        return getIpAddress();
    }

    @Override
    public String getMessage() {
        return getMacAddress();
    }

    @Override
    public void flush() {
        disconnect();
    }

    @Override
    public boolean isConnected() {
        return isQuavalorDevice();
    }

    @Override
    public void setLastCheck(LocalDateTime time) {
        setTime(time);
    }

    @Override
    public void setLevel(int level) {
        setDeviceOrientation(level);
    }

    @Override
    public void refresh() {
        setAutoStart();
    }
}
