package codec;

import android.media.MediaCodec;
import android.os.HandlerThread;

/**
 * Queues input buffers to a MediaCodec from its own thread.
 */
public final class ThreadedBufferEnqueuer implements BufferEnqueuer {
    public final MediaCodec codec;
    public final HandlerThread thread;

    /**
     * Keeps references only, and starting the thread is left to the caller.
     */
    public ThreadedBufferEnqueuer(MediaCodec codec, HandlerThread thread) {
        this.codec = codec;
        this.thread = thread;
    }
}
