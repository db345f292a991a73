/*
 * Base logger whose level methods map to the android.util.Log priorities VERBOSE 2 through ASSERT
 * 7 and feed prepareAndLog. prepareAndLog uses up the thread's pending tag and formats the
 * message. It then passes the tag, priority and text to the subclass's log method.
 */
package uk.org.galrivio.log;

public abstract class LogTree {
    public final ThreadLocal tag = new ThreadLocal();

    public void debug(String message, Object... args) {
        prepareAndLog(3, message, args);
    }

    public void error(String message, Object... args) {
        prepareAndLog(6, message, args);
    }

    public void info(String message, Object... args) {
        prepareAndLog(4, message, args);
    }

    public abstract void log(String tag, int priority, String message);

    public final void prepareAndLog(int priority, String message, Object... args) {
        String currentTag = (String) this.tag.get();
        if (currentTag != null) {
            // The tag is cleared after reading so it applies to one message only, and later
            // untagged calls on this thread get a null tag.
            this.tag.remove();
        }
        String text = message;
        // Null and empty messages are not logged, though the pending tag has still been used up.
        if (message != null && message.length() == 0) {
            text = null;
        }
        if (text != null) {
            // Without arguments the text is passed through unformatted, so a literal % in it is
            // safe.
            if (args.length > 0) {
                text = String.format(text, args);
            }
            log(currentTag, priority, text);
        }
    }

    public void verbose(String message, Object... args) {
        prepareAndLog(2, message, args);
    }

    public void warn(String message, Object... args) {
        prepareAndLog(5, message, args);
    }

    public void wtf(String message, Object... args) {
        prepareAndLog(7, message, args);
    }
}
