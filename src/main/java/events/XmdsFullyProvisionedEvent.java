/*
 * Carries no fields; its class alone identifies the event.
 */
package events;

public class XmdsFullyProvisionedEvent {
}
