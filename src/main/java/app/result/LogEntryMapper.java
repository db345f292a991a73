/*
 * A one-argument function over log entries whose result depends on kind. CLASS_NAME (kind 0)
 * returns the class name of the entry's data. STACK_TRACE, or any other kind, returns the entry's
 * throwable printed as a full stack trace. Both branches cast the argument to LogEntry, so any
 * other type throws ClassCastException.
 */
package app.result;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.reflect.LambdaBase;

import app.report.LogEntry;

public final class LogEntryMapper extends LambdaBase implements kotlin.jvm.functions.Function1<Object, Object>
{
    public static final LogEntryMapper CLASS_NAME = new LogEntryMapper(1, 0);

    public static final LogEntryMapper STACK_TRACE = new LogEntryMapper(1, 1);

    public final int kind;

    public LogEntryMapper(final int arity, final int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public Object invoke(final Object value)
    {
        switch (kind) {
            case 0:
            {
                final LogEntry logEntry = (LogEntry) value;
                return logEntry.data.getClass().getName();
            }
            default:
            {
                final LogEntry logEntry = (LogEntry) value;

                // A null throwable makes the printStackTrace call below throw
                // NullPointerException.
                final Throwable throwable = logEntry.throwable;

                StringWriter sw = new StringWriter();
                PrintWriter  pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                pw.flush();
                String result = sw.toString();
                return result;
            }
        }
    }
}
