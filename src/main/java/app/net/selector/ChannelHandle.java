/*
 * Pairs a selectable channel with the callback that gets its events, plus interest ops and a
 * cancelled flag that the selector loop reads when it syncs registrations. Equality and hash use
 * only the channel and callback, so the mutable fields can change while a handle sits in a hash
 * set.
 */
package app.net.selector;

import java.nio.channels.SelectableChannel;

/**
 * A channel registered with its callback, the interest ops to select for and a cancelled flag.
 */
public final class ChannelHandle {

    public final SelectableChannel channel;
    public final Endpoint callback;
    /**
     * Once set, the loop cancels the key and drops the handle, and skips any events already
     * selected for it.
     */
    public boolean cancelled;
    /**
     * Interest bits applied to the selection key on the loop's next sync pass.
     */
    public int ops;

    public ChannelHandle(SelectableChannel key, Endpoint mode) {
        channel = key;
        callback = mode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ChannelHandle)) {
            return false;
        }
        ChannelHandle other = (ChannelHandle) obj;

        return channel.equals(other.channel) && callback.equals(other.callback);
    }

    @Override
    public int hashCode() {
        int result = 31 + channel.hashCode();
        result = 31 * result + callback.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Handle-" + channel;
    }
}
