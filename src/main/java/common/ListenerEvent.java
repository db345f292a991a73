/*
 * Marks a ListenerSet event typed for plain Object listeners.
 */
package common;

import androidx.media3.common.util.ListenerSet;

public interface ListenerEvent extends ListenerSet.Event<Object> {
}
