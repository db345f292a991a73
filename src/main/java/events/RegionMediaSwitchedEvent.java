/*
 * An empty class with only the implicit default constructor.
 */
package events;

public class RegionMediaSwitchedEvent {
}
