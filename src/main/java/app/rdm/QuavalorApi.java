/*
 * Static wrappers for the reboot and sendCommand calls on the bound vendor service. create looks
 * up the manager and keeps it in a static field. Each call goes through the manager's binder proxy
 * only while the manager reports the service available, and a RemoteException is logged, not
 * thrown.
 */
package app.rdm;

import android.content.Context;
import android.util.Log;

import android.os.RemoteException;

import app.quavalor.QuavalorManager;
import app.rdmservice.RdmServiceProxy;

/**
 * Calls on the bound Quavalor service that need no reply. A call made while the service is not
 * bound is dropped with a warning.
 */
public final class QuavalorApi {
    public static QuavalorManager manager;

    /**
     * Must run before reboot or sendCommand, which read the static manager it sets and would
     * otherwise dereference null.
     */
    public static QuavalorApi create(Context context) throws Exception {
        manager = QuavalorManager.getInstance(context);
        if (manager == null) {
            throw new Exception("QuavalorManager init failed");
        }
        return new QuavalorApi();
    }

    public static void reboot() {
        Log.i("QuavalorApi", "reboot");
        // When the service is unavailable the call returns after the log line without reaching the
        // proxy.
        if (manager.isQuavalorServiceAvailable()) {
            try {
                ((RdmServiceProxy) manager.owner).reboot();
            } catch (RemoteException e) {
                QuavalorManager.logRemoteException("reboot", e);
            }
        }
    }

    /**
     * data and command go to the service unchanged, in this order.
     */
    public static void sendCommand(byte[] data, int command) {
        Log.i("QuavalorApi", "sendCommand");
        if (manager.isQuavalorServiceAvailable()) {
            try {
                ((RdmServiceProxy) manager.owner).sendCommand(data, command);
            } catch (RemoteException e) {
                QuavalorManager.logRemoteException("sendCommand", e);
            }
        }
    }
}
