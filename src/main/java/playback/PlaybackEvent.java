/*
 * Holds a mutable index and an untyped source reference, which start as zero and null.
 */
package playback;

public class PlaybackEvent {
	public int index;
	public Object source;
}
