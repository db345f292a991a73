package app.quavalor;

import sync.ContentSyncer;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.widget.x_2;
import androidx.lifecycle.l_2;
import androidx.lifecycle.q_2;
import androidx.lifecycle.s_2;
import androidx.savedstate.Recreator;

import image.ImageDecoders;
import image.ImageRenderer;

import codec.CodecSelector;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import audiosink.AudioSinkBuilder;

import collection.IterableMap;
import collection.MapIterator;

import processing.Processor;

import video.VideoRenderer;

import player.EventReceiver;
import player.MediaRenderer;
import player.RendererOutput;

import audio.AudioRenderer;
import audio.AudioSink;

import giadaaidl.QuavalorService;

import subtitle.SubtitleRenderer;

import metadata.MetadataRenderer;

import layer.BaseLayerRenderer;

import savedstate.RegistryObserver;
import savedstate.SavedStateOwner;
import savedstate.SavedStateProvider;

import support.ContextHelper;

import util.Preconditions;

public final class QuavalorManager {
    public static volatile QuavalorManager instance;

    public static Context appContext;

    /**
     * The type depends on the constructor. Service mode holds the service interface, and the
     * saved-state and renderer paths hold the owner or a Context.
     */
    public Object owner;
    public boolean bound = false;

    /**
     * The type also depends on the constructor: a ReentrantLock, the service connection, a
     * saved-state controller, or a codec selector or receiver. Each method casts it to the type it
     * expects.
     */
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

    public QuavalorManager(SavedStateOwner owner) {
        this.owner = owner;
        connection = new x_2();
    }

    public QuavalorManager() {}

    /**
     * Double-checked lazy singleton: the volatile instance makes the unlocked first read see a
     * fully published object. A null context returns null with no instance created. Any failure
     * during setup also returns null.
     */
    public static QuavalorManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        if (context == null) {
            Log.e("QuavalorManager", "init: context 不能为空");
            return null;
        }

        synchronized (QuavalorManager.class) {
            if (instance == null) {
                try {
                    // appContext must be set before bindQuavalorService, which binds through it.
                    appContext = context.getApplicationContext();
                    instance = new QuavalorManager(0);
                    instance.bindQuavalorService();
                    return instance;
                } catch (Exception e) {
                    Log.e("QuavalorManager", "init: 初始化 QuavalorManager 失败", e);
                    return null;
                }
            }
        }

        return instance;
    }

    public static void logRemoteException(String methodName, RemoteException e) {
        String msg = "handleRemoteException: 调用 " + methodName + " 发生远程异常";
        Log.e("QuavalorManager", msg, e);
    }

    public void bindQuavalorService() {
        // bound is set only in the connection callback, so two calls made before it arrives will
        // both try to bind.
        if (bound) {
            Log.d("QuavalorManager", "bindQuavalorService: 服务已绑定，无需重复绑定");
            return;
        }
        Intent i;

        i = new Intent("com.quavalor.shadow.ACTION_QUAVALOR_SERVICE");
        i.setPackage("com.quavalor.shadow");

        try {
            boolean bound = false;
            ServiceConnection mConnection = (ServiceConnectionAdapter)connection;
            // A true result only means the bind was started. bound becomes true later, in
            // onServiceConnected.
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
        // This needs both the bound flag and a non-null proxy. A disconnect clears both.
        var availableResult =  (bound && (QuavalorService) owner != null);
        if (!(availableResult)) {
            Log.w("QuavalorManager", "isQuavalorServiceAvailable: 服务未绑定或代理对象为空");
        }
        return  availableResult;
    }

    /**
     * 创建多路渲染器
     */
    public MediaRenderer[] createRenderers(
            Handler mainHandler,
            RendererOutput videoListener,
            RendererOutput audioListener,
            RendererOutput subtitleListener,
            RendererOutput metadataListener) {
        ArrayList<MediaRenderer> renderers = new ArrayList<>();
        renderers.add(new VideoRenderer(
                (Context) owner,
                (CodecSelector) connection,
                bound,
                mainHandler,
                videoListener
        ));

        Context context2 = (Context) owner;
        AudioSinkBuilder builder = new AudioSinkBuilder(context2);
        // A builder can be built only once, and the fresh builder here passes that check. Empty
        // processors and a default context helper are filled in when missing.
        Preconditions.checkState(!builder.built);
        builder.built = true;
        if ((ContentSyncer) builder.syncer == null) {
            builder.syncer = new ContentSyncer(new Processor[0]);
        }
        if ((ContextHelper) builder.contextHelper == null) {
            builder.contextHelper = new ContextHelper(context2, 9);
        }

        AudioSink audioSink = new AudioSink(builder);

        renderers.add(new AudioRenderer( (Context) owner,
                (CodecSelector) connection,
                bound,
                mainHandler,
                audioListener,
                audioSink
        ));

        // Renderer order decides array order: video, audio, subtitle, metadata, base layer, image.
        renderers.add(new SubtitleRenderer(subtitleListener, mainHandler.getLooper()));  // 字幕
        renderers.add(new MetadataRenderer(metadataListener, mainHandler.getLooper()));  // 元数据

        renderers.add(new BaseLayerRenderer());
        renderers.add(new ImageRenderer(ImageDecoders.DEFAULT));

        MediaRenderer[] result = renderers.toArray(new MediaRenderer[0]);
        return  result;
    }

    /**
     * Here bound marks that the saved-state registry is attached. This must run while the
     * lifecycle is still INITIALIZED, and only once.
     */
    public void performAttach2() {
        s_2 lifecycle = ((q_2)owner).d();
        if (lifecycle.c != l_2.INITIALIZED){
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.a(new Recreator((SavedStateOwner) owner));
        x_2 savedStateController = (x_2)connection;
        if (savedStateController.c) {
            throw new IllegalStateException("SavedStateRegistry was already attached.");
        } else {
            lifecycle.a(new RegistryObserver(savedStateController));
            savedStateController.c = true;
            bound = true;
        }
    }

    /**
     * Attaches first if needed. A restore is refused at STARTED or later, or when one was already
     * done. A null bundle stores a null state.
     */
    public void performRestore2(Bundle savedState) {
        if (!(bound)) {
            performAttach2();
        }

        s_2 lifecycle = ((q_2)owner).d();
        if (lifecycle.c.compareTo(l_2.STARTED) >= 0) {
            String message = "performRestore cannot be called when owner is ";
            throw new IllegalStateException((message + lifecycle.c).toString());
        } else {
            x_2 savedStateController = (x_2)connection;
            if(!savedStateController.c) {
                throw new IllegalStateException("You must call performAttach() before calling performRestore(Bundle).");
            } else if (savedStateController.d_2) {
                throw new IllegalStateException("SavedStateRegistry was already restored.");
            } else {
                Object restoredState;
                if (savedState != null) {
                    restoredState = savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
                } else {
                    restoredState = null;
                }
                savedStateController.a = restoredState;
                savedStateController.d_2 = true;
            }
        }
    }

    /**
     * Starts from the restored state, then overwrites it with each provider's current state.
     * Nothing is written when the result is empty.
     */
    public void performSave(Bundle outBundle) {
        x_2 savedStateController = (x_2)connection;

        Bundle components = new Bundle();
        Bundle restoredState = (Bundle)savedStateController.a;
        if (restoredState != null) {
            components.putAll(restoredState);
        }

        IterableMap iter = (IterableMap)savedStateController.f_3;
        MapIterator it = new MapIterator(iter);
        // Registers the iterator with the map so that changes made during the loop keep it valid.
        iter.iterators.put(it, false);

        while(it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            Bundle state = ((SavedStateProvider)entry.getValue()).saveState();
            components.putBundle(key, state);
        }


        if (!components.isEmpty()) {
            outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key",
                    components);
        }
    }

    /**
     * Does nothing unless bound, then clears the flag, so a second call is harmless.
     */
    public void unregisterReceiver2() {
        if(!bound) {
            return;
        }
        ((Context)owner).unregisterReceiver((EventReceiver)connection);
        bound = false;
    }


}
