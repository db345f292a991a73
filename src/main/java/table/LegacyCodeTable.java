package table;

import app.geo.GeofenceChecker;

import java.util.Arrays;

/**
 * Combined vendor and product codes of the FTDI USB serial adapters, sorted for binary search.
 */
public abstract class LegacyCodeTable {
    public static final long[] codes;
    static {
        // The array length must match the number of entries set below.
        long[] ftdiArray = new long[5];
        ftdiArray[0] = GeofenceChecker.combine(1027, 24577);
        ftdiArray[1] = GeofenceChecker.combine(1027, 24592);
        ftdiArray[2] = GeofenceChecker.combine(1027, 24593);
        ftdiArray[3] = GeofenceChecker.combine(1027, 24596);
        ftdiArray[4] = GeofenceChecker.combine(1027, 24597);
        // Sorting lets lookups use Arrays.binarySearch, so keep this after adding entries.
        Arrays.sort(ftdiArray);
        codes = ftdiArray;
    }
}
