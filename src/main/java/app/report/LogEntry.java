package app.report;

/**
 * A logged item and the throwable that came with it.
 */
public class LogEntry {
    public Object data;
    /**
     * Kept apart from data, so an entry can carry a stack trace.
     */
    public Throwable throwable;
}
