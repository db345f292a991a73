/*
 * Declares no state; each instance is identical to every other.
 */
package events;

public class ServerChangedEvent {
}
