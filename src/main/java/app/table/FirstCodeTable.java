/*
 * Holds four combined values, built and sorted like the other tables. Three share 6790 as their
 * first number; the fourth is built from 17224.
 */
package app.table;

import app.geo.GeofenceChecker;

import java.util.Arrays;

public abstract class FirstCodeTable {
    public static final long[] codes;
    static {
        long[] firstCodeArray = new long[4];


        firstCodeArray[0] = GeofenceChecker.combine(17224, 21795);
        firstCodeArray[1] = GeofenceChecker.combine(6790, 29987);
        firstCodeArray[2] = GeofenceChecker.combine(6790, 21795);
        firstCodeArray[3] = GeofenceChecker.combine(6790, 1093);

        Arrays.sort(firstCodeArray);
        codes = firstCodeArray;
    }
}
