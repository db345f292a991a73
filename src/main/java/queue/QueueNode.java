package queue;

/**
 * A node of a linked queue.
 */
public class QueueNode {
    /**
     * Null until linked; a null next ends the chain.
     */
    public QueueNode next;
}
