/*
 * A marker class with no state; its type is its whole content.
 */
package events;

public class LicenceCheckEvent {
}
