package callback;

/**
 * Work run off the main thread by XmdsTask; its result goes back to a ResultHost.
 */
public interface ResultCallable {
    /**
     * Declared to throw any Exception, so callers must handle failure.
     */
    Object call() throws Exception;
}
