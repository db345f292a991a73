package selection;

/**
 * The selection parameters that the segments of one group share.
 */
public class ChunkSource {
}
