/*
 * Declares no members; only its class identifies what it signals.
 */
package events;

public class PurgeAllEvent {
}
