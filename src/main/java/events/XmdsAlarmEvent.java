/*
 * A marker class with no state of its own to read or set.
 */
package events;

public class XmdsAlarmEvent {
}
