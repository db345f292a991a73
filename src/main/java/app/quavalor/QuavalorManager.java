/*
 * Keeps one process-wide manager that binds to the Quavalor AIDL service in another package and
 * reports whether its proxy is ready. The same class also wraps a SavedStateRegistryController, a
 * renderer factory or a broadcast receiver, depending on how it was built. The fields owner,
 * connection and bound change meaning with the constructor used. On the service path, connection
 * is a ServiceConnectionAdapter of kind 0, and that adapter's callbacks fill owner with the proxy
 * and set bound. getInstance creates the singleton and starts binding, and the proxy arrives
 * later, asynchronously.
 */
package app.quavalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;

import java.util.concurrent.locks.ReentrantLock;

import giadaaidl.QuavalorService;

public final class QuavalorManager {
    /**
     * Volatile, so the unlocked read in getInstance sees an instance that was fully built and
     * published inside the synchronized block.
     */
    public static volatile QuavalorManager instance;

    /**
     * Set by getInstance to the application context, which bindQuavalorService binds through.
     */
    public static Context appContext;

    /**
     * Holds the service proxy on the service path and the registry owner for the
     * SavedStateRegistryOwner constructor; createRenderers and unregisterReceiver2 cast it to
     * Context.
     */
    public Object owner;
    /**
     * On the service path it is true only between onServiceConnected and onServiceDisconnected.
     * For the registry wrapper it marks that performAttach2 has run, and in unregisterReceiver2 it
     * prevents unregistering twice.
     */
    public boolean bound = false;

    public Object connection;

    /**
     * Mode 4 builds only a lock. Every other mode makes a Quavalor service connection that starts
     * unbound.
     */
    public QuavalorManager(int mode) {
        switch (mode) {
            case 4:
                connection = new ReentrantLock();
                return;
            default:
                bound = false;
                connection = new ServiceConnectionAdapter(this, 0);
                return;
        }
    }

    /**
     * Builds the registry wrapper with bound still false, so the first performRestore2 attaches
     * before restoring.
     */
    public QuavalorManager(SavedStateRegistryOwner owner) {
        this.owner = owner;
        connection = SavedStateRegistryController.create(owner);
    }

    public QuavalorManager() {}

    public static QuavalorManager getInstance(Context context) {
        // Fast path without locking once the singleton exists.
        if (instance != null) {
            return instance;
        }

        if (context == null) {
            Log.e("QuavalorManager", "init: context 不能为空");
            return null;
        }

        synchronized (QuavalorManager.class) {
            // Checked again under the lock because another thread may have created the instance
            // while this one waited.
            if (instance == null) {
                try {
                    // appContext must be set before bindQuavalorService, which binds through it.
                    appContext = context.getApplicationContext();
                    instance = new QuavalorManager(0);
                    // Binding only starts here. The proxy arrives later in the adapter's
                    // onServiceConnected, so isQuavalorServiceAvailable can still return false
                    // right after this returns.
                    instance.bindQuavalorService();
                    return instance;
                } catch (Exception e) {
                    Log.e("QuavalorManager", "init: 初始化 QuavalorManager 失败", e);
                    return null;
                }
            }
        }

        // Reached when another thread finished creating the instance first.
        return instance;
    }

    public static void logRemoteException(String methodName, RemoteException e) {
        String msg = "handleRemoteException: 调用 " + methodName + " 发生远程异常";
        Log.e("QuavalorManager", msg, e);
    }

    public void bindQuavalorService() {
        // Only stops calls made after the connection has come up, since bound is set in
        // onServiceConnected, not by bindService.
        if (bound) {
            Log.d("QuavalorManager", "bindQuavalorService: 服务已绑定，无需重复绑定");
            return;
        }
        Intent i;

        i = new Intent("com.quavalor.shadow.ACTION_QUAVALOR_SERVICE");
        // Setting the package makes the intent explicit, which Android requires for bindService.
        i.setPackage("com.quavalor.shadow");

        try {
            boolean bound = false;
            // Needs the mode-0 connection; a mode-4 lock fails this cast, and the
            // ClassCastException lands in the catch below and is logged.
            ServiceConnection mConnection = (ServiceConnectionAdapter)connection;
            // BIND_AUTO_CREATE starts the remote service if it is not running. The returned flag
            // only decides whether to log; the field bound stays false here.
            bound = appContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                Log.e("QuavalorManager", "bindQuavalorService: 服务绑定失败！请确保 App A 已安装并启动");
            }
        } catch (Exception e) {
            String msg = "服务绑定异常：" + CommonUtils.appendExceptionMessage(e,  new StringBuilder());
            Log.e("QuavalorManager", "bindQuavalorService: " + msg, (Throwable)e);
        }
    }

    public boolean isQuavalorServiceAvailable() {
        // Short-circuits on bound, so owner is only cast once connected. A connection that
        // delivered a null binder leaves bound true but owner null, and this still reports false.
        var availableResult =  (bound && (QuavalorService) owner != null);
        if (!(availableResult)) {
            Log.w("QuavalorManager", "isQuavalorServiceAvailable: 服务未绑定或代理对象为空");
        }
        return  availableResult;
    }

    /**
     * 创建多路渲染器
     */
    public Renderer[] createRenderers(
            Handler mainHandler,
            VideoRendererEventListener videoListener,
            AudioRendererEventListener audioListener,
            TextOutput subtitleListener,
            MetadataOutput metadataListener) {
        // Needs an instance whose owner is a Context and whose connection is a MediaCodecSelector;
        // bound is passed through as the decoder-fallback switch.
        return new DefaultRenderersFactory((Context) owner)
                .setMediaCodecSelector((MediaCodecSelector) connection)
                .setEnableDecoderFallback(bound)
                .createRenderers(mainHandler, videoListener, audioListener, subtitleListener, metadataListener);
    }

    public void performAttach2() {
        ((SavedStateRegistryController) connection).performAttach();
        bound = true;
    }

    public void performRestore2(Bundle savedState) {
        // Attaches on first use, so a restore always follows an attach.
        if (!(bound)) {
            performAttach2();
        }
        ((SavedStateRegistryController) connection).performRestore(savedState);
    }

    public void performSave(Bundle outBundle) {
        ((SavedStateRegistryController) connection).performSave(outBundle);
    }

    public void unregisterReceiver2() {
        if(!bound) {
            return;
        }
        ((Context)owner).unregisterReceiver((BroadcastReceiver)connection);
        bound = false;
    }


}
