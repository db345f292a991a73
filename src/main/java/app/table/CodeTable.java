/*
 * Builds a sorted array of 135 long values once, when the class initialises. Each value comes from
 * passing a pair of int constants to GeofenceChecker.combine. The static block fills a local
 * array, sorts it, and only then assigns it to codes, so any code that reads the field sees the
 * finished, sorted table. Nothing here searches the array; lookups are left to callers, who can
 * rely on its ascending order.
 */
package app.table;

import app.geo.GeofenceChecker;

import java.util.Arrays;

/**
 * The class is abstract, so it cannot be instantiated; all use goes through the static field.
 */
public abstract class CodeTable {
  /**
   * final fixes only the reference, and the elements can still be written. Callers must treat the
   * array as read-only, because a write that breaks ascending order would make sorted lookups such
   * as Arrays.binarySearch return wrong answers.
   */
  public static final long[] codes;
    static {
        // The length must equal the number of assignments: 135 slots for indices 0 to 134. A slot
        // left unassigned would keep the value 0 and be sorted in like any real entry.
        long[] codeArray = new long[135];


        // Entries are roughly grouped by their first number, but the sort below decides the final
        // order. A new pair can therefore go anywhere, as long as the array length grows to match.
        codeArray[0] = GeofenceChecker.combine(1115, 83);
        codeArray[1] = GeofenceChecker.combine(1137, 1642);
        codeArray[2] = GeofenceChecker.combine(1161, 57344);
        codeArray[3] = GeofenceChecker.combine(1161, 57347);
        codeArray[4] = GeofenceChecker.combine(1861, 4096);
        codeArray[5] = GeofenceChecker.combine(2118, 4352);
        codeArray[6] = GeofenceChecker.combine(2278, 21761);
        codeArray[7] = GeofenceChecker.combine(2301, 10);
        codeArray[8] = GeofenceChecker.combine(3053, 4352);
        codeArray[9] = GeofenceChecker.combine(3053, 4353);
        codeArray[10] = GeofenceChecker.combine(4047, 4099);
        codeArray[11] = GeofenceChecker.combine(4047, 4100);
        codeArray[12] = GeofenceChecker.combine(4047, 4102);
        codeArray[13] = GeofenceChecker.combine(4062, 51717);
        codeArray[14] = GeofenceChecker.combine(4262, 43558);
        codeArray[15] = GeofenceChecker.combine(4267, 4293);
        codeArray[16] = GeofenceChecker.combine(4277, 44144);
        // The pairs whose first number is 4292 form the largest group: 69 entries spread over
        // indices 17 to 86, all except index 38.
        codeArray[17] = GeofenceChecker.combine(4292, 3985);
        codeArray[18] = GeofenceChecker.combine(4292, 4353);
        codeArray[19] = GeofenceChecker.combine(4292, 5633);
        codeArray[20] = GeofenceChecker.combine(4292, 32778);
        codeArray[21] = GeofenceChecker.combine(4292, 32827);
        codeArray[22] = GeofenceChecker.combine(4292, 32836);
        codeArray[23] = GeofenceChecker.combine(4292, 32846);
        codeArray[24] = GeofenceChecker.combine(4292, 32851);
        codeArray[25] = GeofenceChecker.combine(4292, 32852);
        codeArray[26] = GeofenceChecker.combine(4292, 32870);
        codeArray[27] = GeofenceChecker.combine(4292, 32879);
        codeArray[28] = GeofenceChecker.combine(4292, 32890);
        codeArray[29] = GeofenceChecker.combine(4292, 32964);
        codeArray[30] = GeofenceChecker.combine(4292, 32970);
        codeArray[31] = GeofenceChecker.combine(4292, 32989);
        codeArray[32] = GeofenceChecker.combine(4292, 33014);
        codeArray[33] = GeofenceChecker.combine(4292, 33045);
        codeArray[34] = GeofenceChecker.combine(4292, 33085);
        codeArray[35] = GeofenceChecker.combine(4292, 33087);
        codeArray[36] = GeofenceChecker.combine(4292, 33098);
        codeArray[37] = GeofenceChecker.combine(4292, 33099);
        // This pair sits in the middle of the 4292 run in the source; its place after sorting
        // depends only on its combined value.
        codeArray[38] = GeofenceChecker.combine(9221, 3);
        codeArray[39] = GeofenceChecker.combine(4292, 33110);
        codeArray[40] = GeofenceChecker.combine(4292, 33118);
        codeArray[41] = GeofenceChecker.combine(4292, 33119);
        codeArray[42] = GeofenceChecker.combine(4292, 33163);
        codeArray[43] = GeofenceChecker.combine(4292, 33183);
        codeArray[44] = GeofenceChecker.combine(4292, 33190);
        codeArray[45] = GeofenceChecker.combine(4292, 33193);
        codeArray[46] = GeofenceChecker.combine(4292, 33196);
        codeArray[47] = GeofenceChecker.combine(4292, 33197);
        codeArray[48] = GeofenceChecker.combine(4292, 33224);
        codeArray[49] = GeofenceChecker.combine(4292, 33250);
        codeArray[50] = GeofenceChecker.combine(4292, 33255);
        codeArray[51] = GeofenceChecker.combine(4292, 33256);
        codeArray[52] = GeofenceChecker.combine(4292, 33266);
        codeArray[53] = GeofenceChecker.combine(4292, 33304);
        codeArray[54] = GeofenceChecker.combine(4292, 33323);
        codeArray[55] = GeofenceChecker.combine(4292, 33387);
        codeArray[56] = GeofenceChecker.combine(4292, 33409);
        codeArray[57] = GeofenceChecker.combine(4292, 33427);
        codeArray[58] = GeofenceChecker.combine(4292, 33529);
        codeArray[59] = GeofenceChecker.combine(4292, 33601);
        codeArray[60] = GeofenceChecker.combine(4292, 33666);
        codeArray[61] = GeofenceChecker.combine(4292, 33704);
        codeArray[62] = GeofenceChecker.combine(4292, 33752);
        codeArray[63] = GeofenceChecker.combine(4292, 33809);
        codeArray[64] = GeofenceChecker.combine(4292, 33816);
        codeArray[65] = GeofenceChecker.combine(4292, 33902);
        codeArray[66] = GeofenceChecker.combine(4292, 33911);
        codeArray[67] = GeofenceChecker.combine(4292, 34282);
        codeArray[68] = GeofenceChecker.combine(4292, 34283);
        codeArray[69] = GeofenceChecker.combine(4292, 34296);
        codeArray[70] = GeofenceChecker.combine(4292, 34404);
        codeArray[71] = GeofenceChecker.combine(4292, 34405);
        codeArray[72] = GeofenceChecker.combine(4292, 34652);
        codeArray[73] = GeofenceChecker.combine(4292, 34980);
        codeArray[74] = GeofenceChecker.combine(4292, 34981);
        codeArray[75] = GeofenceChecker.combine(4292, 60000);
        codeArray[76] = GeofenceChecker.combine(4292, 60001);
        codeArray[77] = GeofenceChecker.combine(4292, 60003);
        codeArray[78] = GeofenceChecker.combine(4292, 60016);
        codeArray[79] = GeofenceChecker.combine(4292, 60017);
        codeArray[80] = GeofenceChecker.combine(4292, 60026);
        codeArray[81] = GeofenceChecker.combine(4292, 60027);
        codeArray[82] = GeofenceChecker.combine(4292, 60032);
        codeArray[83] = GeofenceChecker.combine(4292, 61441);
        codeArray[84] = GeofenceChecker.combine(4292, 61442);
        codeArray[85] = GeofenceChecker.combine(4292, 61443);
        codeArray[86] = GeofenceChecker.combine(4292, 61444);
        // Two pairs can share a second number, here 60001, with 4292 at index 76 and 4293 at index
        // 87. Both numbers are therefore needed to tell entries apart. No pair in this table
        // repeats.
        codeArray[87] = GeofenceChecker.combine(4293, 60001);
        codeArray[88] = GeofenceChecker.combine(4302, 60010);
        codeArray[89] = GeofenceChecker.combine(5037, 39321);
        codeArray[90] = GeofenceChecker.combine(5461, 4);
        codeArray[91] = GeofenceChecker.combine(5738, 513);
        codeArray[92] = GeofenceChecker.combine(5738, 769);
        codeArray[93] = GeofenceChecker.combine(5738, 771);
        codeArray[94] = GeofenceChecker.combine(5738, 772);
        codeArray[95] = GeofenceChecker.combine(5738, 773);
        codeArray[96] = GeofenceChecker.combine(5738, 1025);
        // This pair is listed after the 1025 entry although 257 is smaller. The sort sets its
        // final position, not its place in this list.
        codeArray[97] = GeofenceChecker.combine(5738, 257);
        codeArray[98] = GeofenceChecker.combine(5846, 1);
        codeArray[99] = GeofenceChecker.combine(5852, 16);
        codeArray[100] = GeofenceChecker.combine(5852, 17);
        codeArray[101] = GeofenceChecker.combine(5852, 18);
        codeArray[102] = GeofenceChecker.combine(5852, 21);
        codeArray[103] = GeofenceChecker.combine(6056, 1);
        codeArray[104] = GeofenceChecker.combine(6056, 5);
        codeArray[105] = GeofenceChecker.combine(6132, 43690);
        codeArray[106] = GeofenceChecker.combine(6211, 512);
        codeArray[107] = GeofenceChecker.combine(6383, 57359);
        codeArray[108] = GeofenceChecker.combine(6875, 1);
        codeArray[109] = GeofenceChecker.combine(7139, 1958);
        codeArray[110] = GeofenceChecker.combine(7721, 258);
        codeArray[111] = GeofenceChecker.combine(7721, 1281);
        codeArray[112] = GeofenceChecker.combine(8121, 256);
        codeArray[113] = GeofenceChecker.combine(8121, 512);
        codeArray[114] = GeofenceChecker.combine(8121, 513);
        codeArray[115] = GeofenceChecker.combine(8121, 514);
        codeArray[116] = GeofenceChecker.combine(8121, 515);
        codeArray[117] = GeofenceChecker.combine(8121, 768);
        codeArray[118] = GeofenceChecker.combine(8121, 769);
        codeArray[119] = GeofenceChecker.combine(8121, 770);
        codeArray[120] = GeofenceChecker.combine(8121, 771);
        codeArray[121] = GeofenceChecker.combine(8121, 1024);
        codeArray[122] = GeofenceChecker.combine(8121, 1025);
        codeArray[123] = GeofenceChecker.combine(8121, 1026);
        codeArray[124] = GeofenceChecker.combine(8121, 1027);
        codeArray[125] = GeofenceChecker.combine(8121, 1028);
        codeArray[126] = GeofenceChecker.combine(8121, 1536);
        codeArray[127] = GeofenceChecker.combine(8121, 1537);
        codeArray[128] = GeofenceChecker.combine(8121, 1538);
        codeArray[129] = GeofenceChecker.combine(8121, 1792);
        codeArray[130] = GeofenceChecker.combine(8121, 1793);
        // The last first number, 12693, has three second numbers; two of them, 62080 and 62081,
        // are consecutive.
        codeArray[131] = GeofenceChecker.combine(12693, 61840);
        codeArray[132] = GeofenceChecker.combine(12693, 62080);
        codeArray[133] = GeofenceChecker.combine(12693, 62081);
        codeArray[134] = GeofenceChecker.combine(16700, 38144);

        // The local array is sorted in place before the assignment, so codes never points at an
        // unsorted array. Arrays.sort orders long values by signed numeric value, so any negative
        // value from combine would come first.
        Arrays.sort(codeArray);
        // The sorted local array itself is stored; no copy is made, so the field and the local are
        // one array.
        codes = codeArray;
    }
}
