package player;

/**
 * The owner of the loaded chunks of a playback.
 */
public class ChunkOwner {
}
