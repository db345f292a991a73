package playback;

/**
 * Listener of a playback's load events.
 */
public interface Observer {
}
