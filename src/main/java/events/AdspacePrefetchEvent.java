/*
 * An empty event object whose class alone is the signal.
 */
package events;

public class AdspacePrefetchEvent {
}
