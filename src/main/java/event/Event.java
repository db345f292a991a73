/*
 * Only an active flag, which EventBuffer sets when it adds the event.
 */
package event;

public class Event {
	public boolean active;
}
