/*
 * Wraps a Java Class for callers that need a Kotlin class container when full Kotlin reflection is
 * absent. getJClass returns the wrapped class, getMembers always throws
 * KotlinReflectionNotSupportedError, and equality, hash code and text all derive from the wrapped
 * class.
 */
package app.reflect;

/**
 * Class reference used when Kotlin reflection is not available.
 */
public final class ClassOnlyReflection implements kotlin.jvm.internal.ClassBasedDeclarationContainer
{
    public final java.lang.Class javaClass;

    public ClassOnlyReflection(final Class jclass) { javaClass = jclass; }

    @Override
    public Class getJClass() {
        return javaClass;
    }

    @Override
    public java.util.Collection getMembers() {
        throw new kotlin.jvm.KotlinReflectionNotSupportedError();
    }

    @Override
    public boolean equals(final Object obj) {
        return ((obj instanceof ClassOnlyReflection)
                     && (java.util.Objects.equals(this.javaClass, ((ClassOnlyReflection) obj).javaClass))
        );
    }

    @Override
    public int hashCode() {
        return this.javaClass.hashCode();
    }

    @Override
    public String toString() {
        return javaClass.toString() + " (Kotlin reflection is not available)";
    }
}
