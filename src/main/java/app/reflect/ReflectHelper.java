/*
 * Static forwards to Kotlin's Intrinsics that take the name or expression first and the value
 * second, the reverse of Intrinsics' own order. Each check throws when the value is null, and
 * areEqual compares two values that may be null.
 */
package app.reflect;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kotlin's null and equality checks, taking the name before the value.
 */
public abstract class ReflectHelper {
    public static void checkParameterNotNull(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void checkNotNull(String name, Object value) {
        Intrinsics.checkNotNull(value, name);
    }

    public static void checkNotNullExpressionValue(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /**
     * Runs the same check as checkNotNullExpressionValue under a second name.
     */
    public static void checkValueNotNull(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /**
     * Two nulls compare equal, and otherwise the result is that of first.equals(second).
     */
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
