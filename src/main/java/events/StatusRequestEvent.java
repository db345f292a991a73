/*
 * Extends StatusDialogEvent and adds nothing, so it is handled as that type too.
 */
package events;

public class StatusRequestEvent extends StatusDialogEvent {
}
