/*
 * A marker event with no data; receivers act on its class.
 */
package events;

public class CheckLeRootCaEvent {
}
