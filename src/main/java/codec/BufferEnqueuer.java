package codec;

/**
 * Queues input buffers to a MediaCodec.
 */
public interface BufferEnqueuer {
}
