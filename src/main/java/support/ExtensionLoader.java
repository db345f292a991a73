/*
 * Keeps a class name and constructor parameter types so that an optional class is looked up by
 * reflection only when asked.
 */
package support;

import java.lang.reflect.Constructor;

/**
 * Loads the constructor of an optional extension class by name.
 */
public final class ExtensionLoader {
    public final String className;
    public final Class[] parameterTypes;

    public ExtensionLoader(String className, Class... parameterTypes) {
        this.className = className;
        this.parameterTypes = parameterTypes;
    }

    public Constructor loadConstructor() throws ClassNotFoundException, NoSuchMethodException {
        // Throws ClassNotFoundException when the class is absent and NoSuchMethodException when no
        // public constructor takes exactly these parameter types.
        return Class.forName(this.className).getConstructor(this.parameterTypes);
    }
}
