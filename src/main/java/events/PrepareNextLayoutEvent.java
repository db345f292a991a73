/*
 * A stateless marker type with nothing to set or read on it.
 */
package events;

public class PrepareNextLayoutEvent {
}
