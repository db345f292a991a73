/*
 * Fans each log call out to every tree planted in Log2, reading the current array once per call.
 * Each tree formats the message itself, using the tag that Log2.tag set for the thread. log
 * throws, so LogForest only passes calls on and never writes logs itself.
 */
package uk.org.galrivio.log;

public final class LogForest extends LogTree {
    @Override
    public final void debug(String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.debug(message, args);
        }
    }

    @Override
    public final void error(String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.error(message, args);
        }
    }

    @Override
    public final void info(String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.info(message, args);
        }
    }

    @Override
    public final void log(String tag, int priority, String message) {
        // Reached only if something calls log directly on the forest, which has no output of its
        // own.
        throw new AssertionError("Missing override for log method.");
    }

    @Override
    public final void verbose(String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.verbose(message, args);
        }
    }

    @Override
    public final void warn(String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.warn(message, args);
        }
    }

    @Override
    public final void wtf(String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.wtf(message, args);
        }
    }
}
