/*
 * Drives a Hisense display through a bound system service: the constructor requests the binding,
 * and each operation fetches the remote interface through getService, which re-requests the
 * binding and throws while the interface is still unset. Most operations build a raw Binder
 * transaction by hand, writing the interface token and arguments into a Parcel, sending a numeric
 * transaction code, rethrowing any remote exception and recycling both parcels. Failures are
 * logged and turned into false, -1, null or "Unknown", or just logged, except in installApk, which
 * lets them reach the caller.
 */
package hisense;

import app.quavalor.ServiceConnectionAdapter;

import app.format.DateTimeFormats;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;

import app.device.DelayedAction;
import app.device.DeviceBase;

import app.amazon.DeviceListener;

import java.io.File;

import hisenseaidl.HisenseAidlProxy;
import hisenseaidl.HisenseInterface;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.Log2;

public final class HisenseDevice extends DeviceBase {
    public final Context context;
    /**
     * Never assigned in this class; while null, getService throws and disconnect skips unbinding.
     */
    public HisenseInterface service;

    /**
     * Passed to both bindService and unbindService, so the same instance must be used for both
     * calls.
     */
    public final ServiceConnectionAdapter serviceConnection = new ServiceConnectionAdapter(this, 2);
    public final DeviceListener deviceListener = new DeviceListener(this, 1);

    public HisenseDevice(Context context) {
        super(context);

        this.context = context;

        // bindService only requests a connection, so service is still null right after
        // construction and early calls fail via getService.
        bindHisenseService();
    }

    @Override
    public final void disconnect() {
        // Unbinds only when a service reference exists, so a device whose binding never produced
        // one is left untouched.
        if (this.service != null) {
            this.context.unbindService(this.serviceConnection);
        }
    }

    @Override
    public final boolean takeScreenshot() {
        Log2.tag("Hisense").verbose("takeScreenshot: calling shotScreen");

        try {
            final File screenFile = Environment.getExternalStorageDirectory();

            // Without a storage directory there is nowhere to write the image, so the shot is
            // reported as failed.
            if (screenFile == null) {
                Log2.tag("Hisense").error("takeScreenshot: unable to get screenshot path");
                return false;
            }

            final String path = screenFile.getPath() + File.separator + "screen.jpg";
            final File file = new File(path);

            // Removing a stale screen.jpg first means the existence check after the call proves
            // the remote side wrote a new file; a leftover one would otherwise pass it.
            if (file.exists()) {
                file.delete();
            }

            final HisenseAidlProxy proxy = (HisenseAidlProxy) this.getService();
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                // The interface token must come first so the receiving side accepts the call; the
                // service is given only the path and writes the image there itself.
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                data.writeString(path);
                proxy.remote.transact(144, data, reply, 0);
                // readException rethrows any exception the service reported, which lands in the
                // outer catch and returns false.
                reply.readException();
            }
            finally {
                // Recycling in finally returns both parcels to the pool even when the transaction
                // throws.
                reply.recycle();
                data.recycle();
            }

            Log2.tag("Hisense").verbose("takeScreenshot: called shotScreen: %s", path);

            if (!file.exists()) {
                Log2.tag("Hisense").error("takeScreenshot: failed to save file, does not exist after shotScreen called.");
                return false;
            }

            // new Handler() attaches to the calling thread's Looper, so this must run on a thread
            // that has one, otherwise it throws and the method returns false; the follow-up action
            // on the path runs one second later.
            new Handler().postDelayed(new DelayedAction(path, 2), 1000);

            return true;
        }
        catch (Exception e) {
            Log2.tag("Hisense").error("takeScreenshot: e = %s", e.getMessage());

            return false;
        }
    }

    @Override
    public final void installApk(File file, boolean isFirst) throws Exception {
        Log2.tag("Hisense").debug("installApk: Hisense device");

        // Unlike the other operations nothing here is caught: an unbound service, a failed
        // transaction or a zero reply all reach the caller as exceptions.
        final HisenseAidlProxy proxy = (HisenseAidlProxy) this.getService();
        final String packageName = this.context.getPackageName();
        final String absolutePath = file.getAbsolutePath();
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        final boolean success;
        try {
            data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
            data.writeString(packageName);
            data.writeString(absolutePath);
            proxy.remote.transact(150, data, reply, 0);
            reply.readException();
            // The service answers with an int flag; any non-zero value counts as success, so 0 is
            // the only failure signal.
            success = reply.readInt() != 0;
        }
        finally {
            reply.recycle();
            data.recycle();
        }
        if (!success) {
            Log2.tag("Hisense").debug("installAPK: unable to install from path %s", new Object[] { file.getAbsolutePath() });
            throw new Exception("Unable to install");
        }
    }

    @Override
    public final void reboot() {
        try {
            final HisenseAidlProxy proxy = (HisenseAidlProxy) this.getService();
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                // No arguments and no reply payload; the only outcome is whatever exception
                // readException rethrows, which is logged and dropped.
                proxy.remote.transact(160, data, reply, 0);
                reply.readException();
            }
            finally {
                reply.recycle();
                data.recycle();
            }
        }
        catch (Exception e) {
            Log2.tag("Hisense").error("reboot: e = %s", e.getMessage());
        }
    }

    @Override
    public final void screenOn() {
        // screenOn and screenOff share one remote call and differ only in its argument, 0 here and
        // 1 in screenOff.
        try {
            ((HisenseAidlProxy) this.getService()).screenOnOff(0);
        }
        catch (Exception e) {
            Log2.tag("Hisense").error("screenOn: e = %s", e.getMessage());
        }
    }

    @Override
    public final void screenOff() {
        try {
            ((HisenseAidlProxy) this.getService()).screenOnOff(1);
        }
        catch (Exception e) {
            Log2.tag("Hisense").error("screenOff: e = %s", e.getMessage());
        }
    }

    @Override
    public final void setMute(boolean mute) {
        Log2.tag("Hisense").verbose("setMute");

        try {
            ((HisenseAidlProxy) this.getService()).setMute(mute);
        }
        catch (Exception e) {
            Log2.tag("Hisense").error("setMute: e = %s", e.getMessage());
        }
    }

    @Override
    public final String getCurrentInputSource() {
        Log2.tag("Hisense").verbose("getCurrentInputSource");

        try {
            final HisenseAidlProxy proxy = (HisenseAidlProxy) this.getService();
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            final int source;
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                proxy.remote.transact(171, data, reply, 0);
                reply.readException();
                source = reply.readInt();
            }
            finally {
                reply.recycle();
                data.recycle();
            }

            Log2.tag("Hisense").verbose("getCurrentInputSource: %s", source);

            // Maps the raw source code to a label, for example a reply of 1282 yields "HDMI2"; any
            // unlisted code, such as 0, gives "Unknown", which is also what a failed call returns.
            switch (source) {
                case 1281:
                    return "HDMI1";
                case 1282:
                    return "HDMI2";
                case 1283:
                    return "DP";
                case 2562:
                    return "Android";
                default:
                    return "Unknown";
            }
        }
        catch (Exception e) {
            Log2.tag("Hisense").error("getCurrentInputSource: e = %s", e.getMessage());

            return "Unknown";
        }
    }

    @Override
    public final int getBacklight() {
        try {
            final HisenseAidlProxy proxy = (HisenseAidlProxy) this.getService();
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                proxy.remote.transact(179, data, reply, 0);
                reply.readException();
                // The int is read before the finally block recycles the reply, so returning from
                // inside try still yields the value read.
                return reply.readInt();
            }
            finally {
                reply.recycle();
                data.recycle();
            }
        }
        catch (Exception e) {
            Log2.tag("Hisense").error("getBacklight: e = %s", e.getMessage());

            return -1;
        }
    }

    @Override
    public final boolean needsHardwareKey() {
        return true;
    }

    @Override
    public final String getSerialNumber() {
        try {
            final HisenseAidlProxy proxy = (HisenseAidlProxy) this.getService();
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                // Transaction 143 returns the serial as a string; the null in the catch is what
                // callers get when the service is unbound or the call fails.
                proxy.remote.transact(143, data, reply, 0);
                reply.readException();
                return reply.readString();
            }
            finally {
                reply.recycle();
                data.recycle();
            }
        }
        catch (Exception e) {
            Log2.tag("Hisense").error("getSerialNumber: e = %s", e.getMessage());

            return null;
        }
    }

    /**
     * Called from the constructor and again by getService whenever the service is missing, so
     * several binding requests can be issued while a connection is pending.
     */
    public final void bindHisenseService() {
        try {
            Intent intent = new Intent();
            // Explicit component in the named package; BIND_AUTO_CREATE starts the service if it
            // is not already running.
            intent.setClassName("com.xbh.sdk.demo", "com.android.server.hisense.HisenseService");
            this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e) {
            // Binding errors are only logged, so construction never fails here; the problem
            // surfaces later as getService exceptions.
            Log2.tag("Hisense").warn("bindService failed, e = %s", e.getMessage());
        }
    }

    @Override
    public final String getIpAddress() {
        try {
            final HisenseAidlProxy proxy = (HisenseAidlProxy) this.getService();
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                // Same pattern as getSerialNumber with code 133; getMacAddress below differs only
                // in using 134.
                proxy.remote.transact(133, data, reply, 0);
                reply.readException();
                return reply.readString();
            }
            finally {
                reply.recycle();
                data.recycle();
            }
        }
        catch (Exception e) {
            Log2.tag("Hisense").error("getIpAddress: e = %s", e.getMessage());

            return null;
        }
    }

    @Override
    public final String getMacAddress() {
        try {
            final HisenseAidlProxy proxy = (HisenseAidlProxy) this.getService();
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                proxy.remote.transact(134, data, reply, 0);
                reply.readException();
                return reply.readString();
            }
            finally {
                reply.recycle();
                data.recycle();
            }
        }
        catch (Exception e) {
            Log2.tag("Hisense").error("getMacAddress: e = %s", e.getMessage());

            return null;
        }
    }

    @Override
    public final void setTime(LocalDateTime dateTime) {
        Log2.tag("Hisense").verbose("setTime: " + DateTimeFormats.DATE_TIME_FORMATTER.print(dateTime));

        // Date and time go out as two separate remote calls, date first; if the date call throws
        // the time is not set, and a failure in the second leaves the new date with the old time.
        try {
            ((HisenseAidlProxy) this.getService()).setYearMonthDate(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth());
            ((HisenseAidlProxy) this.getService()).setTimeMMSS(dateTime.getHourOfDay(), dateTime.getMinuteOfHour(), dateTime.getSecondOfMinute());
        }
        catch (Exception e) {
            Log2.tag("Hisense").error("setTime: e = %s", e.getMessage());
        }
    }

    /**
     * Returns the remote interface or, when it is still null, requests a new binding and throws so
     * the current operation fails; a later call can succeed once service has been set.
     */
    public final HisenseInterface getService() throws Exception {
        if (this.service == null) {
            // bind
            bindHisenseService();

            // throw
            throw new Exception("RDM service not ready");
        }

        return this.service;
    }
}
