package buffers;

/**
 * A block of received data.
 */
public final class DataBlock {
}
