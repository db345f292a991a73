/*
 * Selects map entries whose values have expired, for use with removeIf. Mode 0 reads each value as
 * a Fault; any other mode reads it as an ExpiringValue.
 */
package uk.org.galrivio.log;

import app.scheduling.ExpiringValue;

import java.util.Map;
import java.util.function.Predicate;

public final class FaultPredicate implements Predicate {
    public final int mode;

    public FaultPredicate(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean test(Object obj) {
        int mode = this.mode;
        Map.Entry entry = (Map.Entry) obj;
        switch (mode) {
            case 0:
                return ((Fault) entry.getValue()).isExpired();
            default:
                return ((ExpiringValue) entry.getValue()).isExpired();
        }
    }
}
