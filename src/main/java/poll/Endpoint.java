package poll;

/**
 * Receives the I/O and timer events of a polled pipe.
 */
public interface Endpoint {
    void forwardInput();

    void forwardOutput();

    void forwardFlush();

    void release();

    /**
     * id tells which of the endpoint's timers fired.
     */
    void onTimer(int id);
}
