/*
 * Creates its own ExecutorHolder; the static instance field is volatile, so an assignment made on
 * one thread is seen by the others.
 */
package app.runtime;

import platform.ExecutorBase;

public final class RuntimeHolder extends ExecutorBase {
    public static volatile RuntimeHolder
        instance;

    public final ExecutorHolder
        helper;

    public RuntimeHolder() {
        helper = new ExecutorHolder();
    }
}
