package app.reflect;

import java.util.List;

public abstract class CastUtil
{
    public static List asMutableList(final Object value)
    {
        if ((value instanceof u4.a_2) && !(value instanceof u4.b_2)) {
            ClassCastException exception = new ClassCastException(
                    value.getClass().getName() + " cannot be cast to " + "kotlin.collections.MutableList");
            t4.f_2.g(exception, CastUtil.class.getName());
            throw exception;
        }

        try {
            return (List) value;
        } catch (ClassCastException exception) {
            t4.f_2.g(exception, CastUtil.class.getName());
            throw exception;
        }
    }
}
