/*
 * Holds no fields or methods; only its type is meaningful.
 */
package media;

public class TrackEvent {
}
