package app.reflect;

public abstract class ReflectionReference implements z4.a_2, java.io.Serializable {

    public final boolean reflectionUnavailable;

    public transient z4.a_2 cached;

    public final Object value;
    public final java.lang.Class   jClass;

    public final String name;
    public final String qualifiedName;

    public abstract z4.a_2 getKotlinClass();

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

    public final t4.c_2 createReflection() {
        final Class clazz = this.jClass;
        return reflectionUnavailable
                ?       new ClassOnlyReflection(clazz)
                : new t4.d(clazz);
    }
}
