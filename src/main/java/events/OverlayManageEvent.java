/*
 * Carries no fields, so every instance of it is interchangeable with any other.
 */
package events;

public class OverlayManageEvent {
}
