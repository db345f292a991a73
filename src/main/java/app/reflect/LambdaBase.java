/*
 * Base for function objects that records their arity and prints as their first generic interface
 * without the kotlin.jvm.functions prefix. For example, kotlin.jvm.functions.Function1<...> prints
 * as Function1<...>.
 */
package app.reflect;

public abstract class LambdaBase implements java.io.Serializable {
    private final int arity;

    public LambdaBase(final int arity) {
        this.arity = arity;
    }

    public int getArity() {
        return this.arity;
    }

    @Override
    public String toString() {

        // A subclass that directly implements no interface gets an empty array here, and indexing
        // it throws ArrayIndexOutOfBoundsException.
        String refl_str = getClass().getGenericInterfaces()[0].toString();
        // Strip the functional interface package prefix.
        if (refl_str.startsWith("kotlin.jvm.functions.")) {
            refl_str = refl_str.substring("kotlin.jvm.functions".length() + 1 /* + '.' */);
        }
        return (refl_str);
    }
}
