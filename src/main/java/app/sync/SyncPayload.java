/*
 * Holds a single mutable text value and has no behaviour.
 */
package app.sync;

public final class SyncPayload {
    public String text;
}
