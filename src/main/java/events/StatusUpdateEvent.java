/*
 * A marker class with no fields; only its type has meaning.
 */
package events;

public class StatusUpdateEvent {
}
