/*
 * Java List also marked with Kotlin's KMappedMarker, used for lists of enum entries.
 */
package enumlist;

import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface EnumEntries extends List, KMappedMarker {
}
