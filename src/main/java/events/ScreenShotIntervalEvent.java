/*
 * Holds no data; nothing can be read from an instance but its type.
 */
package events;

public class ScreenShotIntervalEvent {
}
