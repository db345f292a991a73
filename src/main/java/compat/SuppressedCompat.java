/*
 * Looks up, once at class load, the public Throwable method named addSuppressed that takes exactly
 * one Throwable parameter, and publishes it in a static field so callers can invoke it
 * reflectively, getting null when no such method exists.
 */
package compat;

import java.lang.reflect.Method;

import app.reflect.ReflectHelper;

public abstract class SuppressedCompat {
    // Throwable.addSuppressed(Throwable) found by reflection, or null when the runtime has none
    public static final Method addSuppressedMethod;

    static {
        Object match;
        Method[] methods = Throwable.class.getMethods();
        ReflectHelper.checkNotNull(methods);
        int length = methods.length;
        int index = 0;
        while (true) {
            // Reset on every pass so that running off the end of the array leaves the result null
            // rather than the last method examined.
            match = null;
            if (index >= length) {
                break;
            }
            Method method = methods[index];
            boolean nameMatches = ReflectHelper.areEqual(method.getName(), "addSuppressed");
            match = method;
            if (nameMatches) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                ReflectHelper.checkNotNullExpressionValue("getParameterTypes(...)", parameterTypes);
                // A method with any other parameter count yields a null type here, which fails the
                // comparison and moves the scan on.
                Class<?> cls = parameterTypes.length == 1 ? parameterTypes[0] : null;
                if (ReflectHelper.areEqual(cls, Throwable.class)) {
                    match = method;
                    break;
                }
            }
            index++;
        }
        Method foundMethod = (Method) match;
        addSuppressedMethod = foundMethod;
        for (Method candidate : methods) {
            if (ReflectHelper.areEqual(candidate.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
