/*
 * Pairs a string value with an expiry time set at creation from a ttl in seconds.
 */
package app.scheduling;

import org.joda.time.LocalDateTime;

public final class ExpiringValue {
    public String value;
    public final LocalDateTime expiry;

    public ExpiringValue(int ttl) {
        expiry = new LocalDateTime().plusSeconds(ttl);
    }

    public final boolean isExpired() {
        LocalDateTime expiry = this.expiry;

        if (expiry == null)
            return false;

        // A negative ttl is expired from the start.
        return expiry.isBefore(new LocalDateTime());
    }
}
