/*
 * Acts as a proxy invocation handler that ignores every call to an error reporter: each call logs
 * a warning naming the method and whether it came from the sender process or before setup, then
 * returns null.
 */
package app.reporting;

import app.crashreport.AcraProcess;

import org.acra.ACRA;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class ErrorReporterHandler implements InvocationHandler {
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        String contextMessage;
        if (AcraProcess.isAcraProcess()) {
            contextMessage = "in SenderService process";
        } else {
            contextMessage = "before ACRA#init (if you did call #init, check if your configuration is valid)";
        }
        ACRA.log.w(ACRA.LOG_TAG, "ErrorReporter#" + method.getName() + " called " + contextMessage + ". THIS CALL WILL BE IGNORED!");
        return null;
    }
}
