package callback;

/**
 * Receives the result of a ResultCallable on the handler's thread.
 */
public interface ResultHost {
    /**
     * result is whatever the matching callable returned, possibly null.
     */
    void onResult(int id, Object result);
}
