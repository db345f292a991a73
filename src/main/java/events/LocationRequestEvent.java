/*
 * A marker type with no fields, constructors or methods of its own.
 */
package events;

public class LocationRequestEvent {
}
