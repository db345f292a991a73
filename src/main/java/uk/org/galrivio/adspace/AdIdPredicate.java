/*
 * Matches candidates whose name equals the stored creative's name, ignoring case; a candidate that
 * is not an AdCreative throws ClassCastException.
 */
package uk.org.galrivio.adspace;

import java.util.function.Predicate;

public final class AdIdPredicate implements Predicate
{
    public final AdCreative ad;

    public AdIdPredicate(AdCreative adCreative)
    {
        this.ad = adCreative;
    }

    @Override
    public final boolean test(Object candidate)
    {
        return ((AdCreative) candidate).name.equalsIgnoreCase(this.ad.name);
    }
}
