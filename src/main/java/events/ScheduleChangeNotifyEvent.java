/*
 * Holds four raw lists (schedule, overlays, sync schedule and actions), each starting empty rather
 * than null, so readers can iterate them without a null check.
 */
package events;

import java.util.ArrayList;

public class ScheduleChangeNotifyEvent {
	public ArrayList schedule = new ArrayList();
	public ArrayList overlays = new ArrayList();
	public ArrayList syncSchedule = new ArrayList();
	public ArrayList actions = new ArrayList();
}
