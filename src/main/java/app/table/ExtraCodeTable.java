/*
 * Builds a second table of 57 long values in the same way as CodeTable. Each value comes from
 * passing a pair of int constants to GeofenceChecker.combine; the values go into a local array,
 * which is sorted and then assigned to codes. Unlike CodeTable, these pairs follow no grouping,
 * and one value is entered twice. After sorting, the two equal values sit next to each other.
 */
package app.table;

import app.geo.GeofenceChecker;

import java.util.Arrays;

public abstract class ExtraCodeTable {
  public static final long[] codes;
    static {
        // The 57 slots hold 56 distinct pairs plus a copy of one of them in the last slot.
        long[] fileArray = new long[57];

        // Several first numbers recur: 1659 with eleven second numbers, and 4597 and 1008 with
        // four each. The sort below makes the listing order irrelevant.
        fileArray[0] = GeofenceChecker.combine(1189, 16423);
        fileArray[1] = GeofenceChecker.combine(1659, 8963);
        fileArray[2] = GeofenceChecker.combine(1659, 1211);
        fileArray[3] = GeofenceChecker.combine(1659, 4660);
        fileArray[4] = GeofenceChecker.combine(1659, 43680);
        fileArray[5] = GeofenceChecker.combine(1659, 43682);
        fileArray[6] = GeofenceChecker.combine(1659, 1553);
        fileArray[7] = GeofenceChecker.combine(1659, 1554);
        fileArray[8] = GeofenceChecker.combine(1659, 1545);
        fileArray[9] = GeofenceChecker.combine(1659, 13082);
        fileArray[10] = GeofenceChecker.combine(1659, 775);
        fileArray[11] = GeofenceChecker.combine(1659, 1123);
        fileArray[12] = GeofenceChecker.combine(1367, 8200);
        fileArray[13] = GeofenceChecker.combine(1351, 8200);
        fileArray[14] = GeofenceChecker.combine(1211, 2563);
        fileArray[15] = GeofenceChecker.combine(1211, 2574);
        fileArray[16] = GeofenceChecker.combine(1390, 20483);
        fileArray[17] = GeofenceChecker.combine(1390, 20484);
        fileArray[18] = GeofenceChecker.combine(3770, 4224);
        fileArray[19] = GeofenceChecker.combine(3770, 8320);
        fileArray[20] = GeofenceChecker.combine(3575, 1568);
        fileArray[21] = GeofenceChecker.combine(1412, 45056);
        fileArray[22] = GeofenceChecker.combine(9336, 8200);
        fileArray[23] = GeofenceChecker.combine(5203, 16422);
        fileArray[24] = GeofenceChecker.combine(1841, 1320);
        fileArray[25] = GeofenceChecker.combine(24969, 8296);
        fileArray[26] = GeofenceChecker.combine(4599, 735);
        fileArray[27] = GeofenceChecker.combine(1256, 32769);
        fileArray[28] = GeofenceChecker.combine(4597, 1);
        fileArray[29] = GeofenceChecker.combine(4597, 3);
        fileArray[30] = GeofenceChecker.combine(4597, 4);
        fileArray[31] = GeofenceChecker.combine(4597, 5);
        fileArray[32] = GeofenceChecker.combine(1861, 1);
        fileArray[33] = GeofenceChecker.combine(1931, 4660);
        // This is the same pair as CodeTable index 16, so that value is present in both tables.
        fileArray[34] = GeofenceChecker.combine(4277, 44144);
        fileArray[35] = GeofenceChecker.combine(1947, 39);
        fileArray[36] = GeofenceChecker.combine(1043, 8449);
        fileArray[37] = GeofenceChecker.combine(3669, 4363);
        fileArray[38] = GeofenceChecker.combine(1841, 8195);
        fileArray[39] = GeofenceChecker.combine(1293, 599);
        fileArray[40] = GeofenceChecker.combine(1423, 38688);
        fileArray[41] = GeofenceChecker.combine(4598, 8193);
        fileArray[42] = GeofenceChecker.combine(1962, 42);
        fileArray[43] = GeofenceChecker.combine(1453, 4026);
        fileArray[44] = GeofenceChecker.combine(21362, 8963);
        fileArray[45] = GeofenceChecker.combine(1008, 2873);
        fileArray[46] = GeofenceChecker.combine(1008, 12601);
        fileArray[47] = GeofenceChecker.combine(1008, 12857);
        fileArray[48] = GeofenceChecker.combine(1008, 13604);
        fileArray[49] = GeofenceChecker.combine(1208, 1313);
        fileArray[50] = GeofenceChecker.combine(1208, 1314);
        fileArray[51] = GeofenceChecker.combine(1356, 1079);
        fileArray[52] = GeofenceChecker.combine(4525, 1);
        fileArray[53] = GeofenceChecker.combine(2915, 25904);
        fileArray[54] = GeofenceChecker.combine(2956, 8963);
        fileArray[55] = GeofenceChecker.combine(4362, 4432);
        // Index 12 is copied here instead of calling combine again, which gives the same value
        // twice. A binary search for that value may match either copy.
        fileArray[56] = fileArray[12];

        // Sorting places the two copies of the duplicated value side by side.
        Arrays.sort(fileArray);
        codes = fileArray;
    }
}
