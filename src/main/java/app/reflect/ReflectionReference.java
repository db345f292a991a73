/*
 * Base for serializable callable references that store the bound receiver, the owning Java class,
 * a name and a qualified name. createReflection wraps the class as a ClassOnlyReflection when the
 * reflection-unavailable flag is set, and as a Kotlin ClassReference otherwise. Subclasses supply
 * getKotlinClass.
 */
package app.reflect;

public abstract class ReflectionReference implements kotlin.reflect.KCallable, java.io.Serializable {

    public final boolean reflectionUnavailable;

    /**
     * Transient, so this field is not serialized and is null after deserialization.
     */
    public transient kotlin.reflect.KCallable cached;

    public final Object value;
    public final java.lang.Class   jClass;

    public final String name;
    public final String qualifiedName;

    public abstract kotlin.reflect.KCallable getKotlinClass();

    public ReflectionReference(
            final Object instance,
            final Class jcLass,
            final String refName,
            final String qual_ename,
            final boolean refUnabla
    ) {
        value  =           instance;
        jClass =           jcLass;
        name   =           refName;
        qualifiedName = qual_ename;

        reflectionUnavailable  =  refUnabla;
    }

    public final kotlin.jvm.internal.ClassBasedDeclarationContainer createReflection() {
        final Class clazz = this.jClass;
        return reflectionUnavailable
                ?       new ClassOnlyReflection(clazz)
                : new kotlin.jvm.internal.ClassReference(clazz);
    }
}
