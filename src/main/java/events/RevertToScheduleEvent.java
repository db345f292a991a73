/*
 * Carries no payload; the type alone distinguishes it from other events.
 */
package events;

public class RevertToScheduleEvent {
}
