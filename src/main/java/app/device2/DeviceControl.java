/*
 * Sends display commands through one of two platform mechanisms, picked by the vendor code set at
 * construction. The Sony path (0) runs PlatformCommand or a platform broadcast. The Vestel path
 * sends a broadcast Intent, built by commandIntent, that carries one text command. When a method's
 * switch has no branch for the code, it falls back to DeviceBase. Most failures are caught and
 * logged, so the void methods give the caller no sign of success or failure.
 */
package app.device2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import app.command.CommandResult;
import app.command.PlatformCommand;

import app.device.DelayedAction;
import app.device.DeviceBase;

import java.io.File;

import app.geometry.HitArea;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.Log2;

public final class DeviceControl extends DeviceBase {
    // 0 for Sony displays, 1 for Vestel displays
    public final int vendor;
    /**
     * This context sends every broadcast below.
     */
    public final Context context;

    public DeviceControl(Context context, int vendor) {
        super(context);
        this.vendor = vendor;
        this.context = context;
    }

    // Wraps a command for the Vestel test tool broadcast receiver
    public static Intent commandIntent(String command) {
        // The whole command goes into the single "command" extra, verb and arguments together. For
        // example, commandIntent("RST") gives this action with command set to RST.
        Intent intent = new Intent("com.vestel.testtoollan.BROADCAST_COMMAND");
        intent.putExtra("command", command);
        return intent;
    }

    @Override
    public void setMute(boolean mute) {
        switch (vendor) {
            case 1:
                Log2.tag("Vestel").verbose("setMute");
                try {
                    // The boolean is appended as text, so the command reads "SETMUTE true" or
                    // "SETMUTE false".
                    context.sendBroadcast(commandIntent("SETMUTE " + mute));
                } catch (Exception e) {
                    Log2.tag("Vestel").error("setMute: e = %s", e.getMessage());
                }
                return;
            default:
                // Vendor 0 and every code other than 1 use the inherited behaviour.
                super.setMute(mute);
                return;
        }
    }

    @Override
    public final void reboot() {
        switch (vendor) {
            case 0:
                {
                    Intent intent = new Intent("com.sony.dtv.b2b.intent.action.REBOOT");
                    // This branch has no try/catch, so an exception from sendBroadcast reaches the
                    // caller, unlike the branch below.
                    context.sendBroadcast(intent);
                    return;
                }
            default:
                // Every code other than 0 sends RST, not only 1.
                try {
                    context.sendBroadcast(commandIntent("RST"));
                } catch (Exception e) {
                    Log2.tag("Vestel").error("reboot: e = %s", e.getMessage());
                }
                return;
        }
    }

    @Override
    public String getMacAddress() {
        switch (vendor) {
            case 0:
                // On the main thread the command is skipped and the method returns null.
                if (!Looper.getMainLooper().isCurrentThread()) {
                    Log2.tag("Sony").verbose("getMacAddress");

                    try {
                        CommandResult ret = new PlatformCommand(3).execute(new Command("sony|macaddress"));
                        // Only a successful result returns its description. A failed result or an
                        // exception falls through to null.
                        if (ret.success)
                            return ret.getDescription();
                    } catch (Exception e) {
                        Log2.tag("Sony").error("getMacAddress: %s", e.getMessage());
                    }
                }

                // The same null covers the main thread, a failed command and an exception, so
                // callers cannot tell these apart.
                return null;
            default:
                return super.getMacAddress();
        }
    }

    @Override
    public final void screenOff() {
        switch (vendor) {
            case 0:
                Log2.tag("Sony").verbose("screenOff");
                try {
                    // The command result is discarded; only an exception is logged.
                    new PlatformCommand(3).execute(new Command("sony|screenoff"));
                } catch (Exception e) {
                    Log2.tag("Sony").error("screenOff: %s", e.getMessage());
                }
                return;
            default:
                try {
                    // Every code other than 0 takes this branch.
                    context.sendBroadcast(commandIntent("TON"));
                } catch (Exception e) {
                    Log2.tag("Vestel").error("screenOff: e = %s", e.getMessage());
                }
                return;
        }
    }

    @Override
    public final void screenOn() {
        switch (vendor) {
            case 0:
                Log2.tag("Sony").verbose("screenOn");
                try {
                    new PlatformCommand(3).execute(new Command("sony|screenon"));
                } catch (Exception e) {
                    Log2.tag("Sony").error("screenOn: %s", e.getMessage());
                }
                return;
            default:
                try {
                    context.sendBroadcast(commandIntent("TOF"));
                } catch (Exception e) {
                    Log2.tag("Vestel").error("screenOn: e = %s", e.getMessage());
                }
                return;
        }
    }

    @Override
    public HitArea getDisplayBounds() {
        switch (vendor) {
            case 0:
                // The system resources report the metrics of the whole display. For a 1920x1080
                // panel this gives HitArea(0, 0, 1920, 1080).
                return new HitArea(0, 0, Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
            default:
                return super.getDisplayBounds();
        }
    }

    @Override
    public final void installApk(File apkFile, boolean last) {
        switch (vendor) {
            case 0:
                // This branch installs nothing; it only writes a log entry.
                Log2.tag("Sony").error("Sony install should be done via RDM");
                return;
            default:
                {
                    // A null apkFile throws here. Neither this call nor sendBroadcast sits in a
                    // try, so failures reach the caller.
                    Intent intent = commandIntent("UPGRADEAPK " + apkFile.getAbsolutePath());
                    context.sendBroadcast(intent);
                    return;
                }
        }
    }

    @Override
    public boolean takeScreenshot() {
        switch (vendor) {
            case 1:
                {
                    // Stays false unless every step, up to and including posting the delayed
                    // action, completes.
                    boolean saved = false;
                    Log2.tag("Vestel").verbose("takeScreenshot: calling shotScreen");
                    try {
                        File storageDirectory = Environment.getExternalStorageDirectory();
                        if (storageDirectory == null) {
                            Log2.tag("Vestel").error("takeScreenshot: unable to get screenshot path");
                        } else {
                            // The same file name is used on every call. For a storage directory of
                            // /sdcard the target is /sdcard/screen.jpg.
                            String path = storageDirectory.getPath() + File.separator + "screen.jpg";
                            File file = new File(path);
                            // The previous shot is deleted first so that a leftover file cannot
                            // pass the existence check below.
                            if (file.exists()) {
                                file.delete();
                            }
                            context.sendBroadcast(commandIntent("SCREENSHOT " + path));
                            Log2.tag("Vestel").verbose("takeScreenshot: called shotScreen: %s", path);
                            // Success is judged only by whether the file exists at this moment.
                            if (!file.exists()) {
                                Log2.tag("Vestel")
                                        .error("takeScreenshot: failed to save file, does not exist after shotScreen called.");
                            } else {
                                // new Handler() binds to the calling thread's Looper and throws on
                                // a thread without one. That exception lands in the catch before
                                // saved is set, so the method returns false. Otherwise
                                // DelayedAction gets the path and 3 and runs one second later.
                                new Handler().postDelayed(new DelayedAction(path, 3), 1000L);
                                saved = true;
                            }
                        }
                    } catch (Exception e) {
                        Log2.tag("Vestel").error("takeScreenshot: e = %s", e.getMessage());
                    }
                    return saved;
                }
            default:
                // Vendor 0 and every code other than 1 use DeviceBase.
                return super.takeScreenshot();
        }
    }
}
