/*
 * Ties a MediaCodec to the HandlerThread its callbacks use and to the enqueuer that feeds its
 * input.
 */
package codec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.HandlerThread;
import android.view.Surface;

/**
 * A MediaCodec run with a callback thread and a buffer enqueuer.
 */
public final class AsyncCodecAdapter {
    public final MediaCodec codec;
    public final HandlerThread callbackThread;
    public final BufferEnqueuer enqueuer;

    public AsyncCodecAdapter(MediaCodec codec, HandlerThread callbackThread, BufferEnqueuer enqueuer) {
        this.codec = codec;
        this.callbackThread = callbackThread;
        this.enqueuer = enqueuer;
    }

    /**
     * start must follow configure before the codec accepts buffers, so callers get back a codec
     * that is already running.
     */
    public static void configure(AsyncCodecAdapter adapter, MediaFormat mediaFormat, Surface surface, MediaCrypto crypto, int flags) {
        adapter.codec.configure(mediaFormat, surface, crypto, flags);
        adapter.codec.start();
    }

    /**
     * Call once: a released MediaCodec cannot be used again, and the quit thread stops handling
     * messages.
     */
    public void release() {
        this.codec.release();
        this.callbackThread.quit();
    }
}
