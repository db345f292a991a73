/*
 * A fieldless event; receivers learn from its type alone.
 */
package events;

public class AdspaceExchangeEvent {
}
