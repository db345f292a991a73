/*
 * Deserializing yields a new object rather than INSTANCE, because no readResolve is defined.
 */
package app.reflect;

import java.io.Serializable;

/**
 * Serializable singleton instance.
 */
public final class UnitHolder implements Serializable
{
    public static final UnitHolder INSTANCE = new UnitHolder();
}
