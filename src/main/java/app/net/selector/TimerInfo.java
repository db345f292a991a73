/*
 * Identifies a timer by its sink and id. runTimers uses it as the key in the timer store, passes
 * timerId to the sink when it comes due, and drops it without firing when cancelled is set.
 * Equality and hash cover only sink and id, so changing cancelled keeps the entry findable.
 */
package app.net.selector;

import holder.TypedHolder;

/**
 * A timer entry: the sink to notify, the timer id passed to it and a cancelled flag.
 */
public final class TimerInfo {

    public final TypedHolder sink;
    public final int timerId;
    public boolean cancelled;

    public TimerInfo(final TypedHolder s, final int i) {
        sink = s;
        timerId = i;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || !(obj instanceof TimerInfo)) {
            return false;
        }

        TimerInfo ti = (TimerInfo) obj;

        return this.timerId == ti.timerId && this.sink.equals(ti.sink);
    }

    @Override
    public int hashCode() {
        int result = 31 + this.timerId;
        result = 31 * result + this.sink.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "TimerInfo [id=" + timerId + ", sink=" + sink + "]";
    }
}
