/*
 * An empty base type; StatusRequestEvent extends it without adding anything.
 */
package events;

public class StatusDialogEvent {
}
