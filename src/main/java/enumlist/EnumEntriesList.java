/*
 * Read-only List view over an array of enum constants that answers membership and index queries by
 * ordinal instead of scanning. It relies on each constant sitting at the index equal to its
 * ordinal, which is how Enum.values() returns them. The array is kept as given, not copied.
 */
package enumlist;

import java.io.Serializable;

import kotlin.collections.AbstractList;
import app.quavalor.CommonUtils;
import app.reflect.ReflectHelper;

public final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {
    public final Enum[] entries;

    public EnumEntriesList(Enum[] enumArr) {
        ReflectHelper.checkParameterNotNull("entries", enumArr);
        this.entries = enumArr;
    }

    @Override // java.util.Collection
    public final boolean contains(Object obj) {
        if (!(obj instanceof Enum)) {
            return false;
        }
        Enum element = (Enum) obj;
        ReflectHelper.checkParameterNotNull("element", element);
        int ordinal = element.ordinal();
        Enum[] enumArr = this.entries;
        ReflectHelper.checkParameterNotNull("<this>", enumArr);
        // An element counts as found only if the slot at its ordinal holds that very instance. For
        // an enum with three constants, an element with ordinal 5 is out of range and gives false.
        // A constant of another enum type with ordinal 1 fails the identity check against
        // entries[1].
        Enum found = (ordinal < 0 || ordinal > enumArr.length + (-1)) ? null : enumArr[ordinal];
        return found == element;
    }

    @Override // java.util.List
    public final Object get(int i) {
        Enum[] enumArr = this.entries;
        int length = enumArr.length;
        if (i < 0 || i >= length) {
            throw new IndexOutOfBoundsException(CommonUtils.concatWithInts("index: ", i, length, ", size: "));
        }
        return enumArr[i];
    }

    @Override // java.util.List
    public final int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        ReflectHelper.checkParameterNotNull("element", element);
        int ordinal = element.ordinal();
        Enum[] enumArr = this.entries;
        ReflectHelper.checkParameterNotNull("<this>", enumArr);
        Enum found = (ordinal < 0 || ordinal > enumArr.length + (-1)) ? null : enumArr[ordinal];
        if (found == element) {
            return ordinal;
        }
        return -1;
    }

    @Override // java.util.List
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        ReflectHelper.checkParameterNotNull("element", element);
        // Each constant occurs once in the array, so its last index is the same as its first.
        return indexOf(element);
    }

    @Override // app.collections.ListBase
    public final int getSize() {
        return this.entries.length;
    }
}
