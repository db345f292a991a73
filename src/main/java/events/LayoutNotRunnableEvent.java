/*
 * Has no fields or methods, so only the type itself carries meaning.
 */
package events;

public class LayoutNotRunnableEvent {
}
