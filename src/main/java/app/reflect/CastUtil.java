/*
 * Casts a value to List. It first throws ClassCastException, naming the value's class, for Kotlin
 * collections that carry the read-only marker but not the mutable-list marker. A null value passes
 * through unchanged.
 */
package app.reflect;

import java.util.List;

public abstract class CastUtil
{
    public static List asMutableList(final Object value)
    {
        if ((value instanceof kotlin.jvm.internal.markers.KMappedMarker) && !(value instanceof kotlin.jvm.internal.markers.KMutableList)) {
            ClassCastException exception = new ClassCastException(
                    value.getClass().getName() + " cannot be cast to " + "kotlin.collections.MutableList");
            throw exception;
        }

        try {
            return (List) value;
        } catch (ClassCastException exception) {
            throw exception;
        }
    }
}
