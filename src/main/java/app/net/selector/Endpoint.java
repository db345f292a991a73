/*
 * Callbacks the selector loop calls for a registered channel's readiness events. Each default
 * throws UnsupportedOperationException, so an implementation must override every event its
 * handle's interest ops can produce.
 */
package app.net.selector;

/**
 * Callbacks for the readiness events of a registered channel.
 */
public interface Endpoint {

    default void onReadable() {
        throw new UnsupportedOperationException();
    }

    default void onWritable() {
        throw new UnsupportedOperationException();
    }

    default void onConnectable() {
        throw new UnsupportedOperationException();
    }

    default void onAcceptable() {
        throw new UnsupportedOperationException();
    }

    default void onTimeout(final int timerId) {
        throw new UnsupportedOperationException();
    }
}
