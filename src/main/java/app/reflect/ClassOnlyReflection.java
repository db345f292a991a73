package app.reflect;

/**
 * Class reference used when Kotlin reflection is not available.
 */
public final class ClassOnlyReflection implements t4.c_2
{
    public final java.lang.Class javaClass;

    public ClassOnlyReflection(final Class jclass) { javaClass = jclass; }

    @Override
    public Class a() {
        return javaClass;
    }

    @Override
    public boolean equals(final Object obj) {
        return ((obj instanceof ClassOnlyReflection)
                     && (t4.f_2.a(this.javaClass, ((ClassOnlyReflection) obj).javaClass))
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
