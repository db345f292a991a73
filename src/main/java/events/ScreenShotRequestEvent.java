/*
 * An empty marker class without fields or methods of its own.
 */
package events;

public class ScreenShotRequestEvent {
}
