/*
 * Holds no data at all; an instance says only what its type says.
 */
package events;

public class NextLayoutClearedEvent {
}
