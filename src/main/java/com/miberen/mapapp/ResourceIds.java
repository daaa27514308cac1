/*
 * Holds 222 compile-time int constants named by letter case, letter and an optional digit suffix.
 * All of them share the upper half 0x7f0c and differ only in their low 16 bits. Uppercase letters
 * take no suffix or 0 to 2; lowercase A to N take no suffix or 0 to 3, and lowercase O to Z take
 * no suffix or 0 to 2. Each suffix group is sorted by letter, and the groups fill disjoint,
 * interleaved bands, so no two constants share a value. Because they are static final primitives,
 * javac copies the values into each class that reads them, so a changed value takes effect there
 * only after that class is recompiled.
 */
package com.miberen.mapapp;

/**
 * No constructor is declared, so javac supplies a public no-argument one, but the constants are
 * read statically and need no instance.
 */
public final class ResourceIds {
    /**
     * Uppercase with no suffix fills the band 0x0047 to 0x0080, starting right after resLowerZ =
     * 0x0046, which ends the lowercase unsuffixed band.
     */
    public static final int resUpperA = 0x7f0c0047;
    /**
     * Uppercase suffix 0 runs from 0x00b3 (A0) to 0x00db (Z0), starting one above resLowerZ0 =
     * 0x00b2.
     */
    public static final int resUpperA0 = 0x7f0c00b3;
    /**
     * Uppercase suffix 1 runs from 0x0102 (A1) to 0x012a (Z1), after the lowercase suffix-1 band
     * ends at 0x0100; 0x0101 is not used in this class.
     */
    public static final int resUpperA1 = 0x7f0c0102;
    /**
     * Uppercase suffix 2 runs from 0x0154 (A2) to 0x01d9 (Z2), touching the lowercase suffix-2
     * band that ends at 0x0153.
     */
    public static final int resUpperA2 = 0x7f0c0154;
    public static final int resUpperB = 0x7f0c0048;
    public static final int resUpperB0 = 0x7f0c00b4;
    public static final int resUpperB1 = 0x7f0c0103;
    public static final int resUpperB2 = 0x7f0c0155;
    public static final int resUpperC = 0x7f0c0049;
    public static final int resUpperC0 = 0x7f0c00b5;
    public static final int resUpperC1 = 0x7f0c0104;
    public static final int resUpperC2 = 0x7f0c0156;
    /**
     * Low halves are not contiguous: C is 0x0049 and D is 0x004b, so 0x004a is skipped. An id
     * therefore cannot be derived by adding a letter offset to resUpperA, and each one has to be
     * referenced by name.
     */
    public static final int resUpperD = 0x7f0c004b;
    public static final int resUpperD0 = 0x7f0c00b6;
    public static final int resUpperD1 = 0x7f0c0107;
    public static final int resUpperD2 = 0x7f0c0157;
    public static final int resUpperE = 0x7f0c004c;
    public static final int resUpperE0 = 0x7f0c00b9;
    public static final int resUpperE1 = 0x7f0c0108;
    public static final int resUpperE2 = 0x7f0c015d;
    public static final int resUpperF = 0x7f0c004d;
    public static final int resUpperF0 = 0x7f0c00c0;
    public static final int resUpperF1 = 0x7f0c0109;
    public static final int resUpperF2 = 0x7f0c015e;
    public static final int resUpperG = 0x7f0c004e;
    public static final int resUpperG0 = 0x7f0c00c1;
    public static final int resUpperG1 = 0x7f0c010a;
    public static final int resUpperG2 = 0x7f0c0161;
    public static final int resUpperH = 0x7f0c004f;
    public static final int resUpperH0 = 0x7f0c00c2;
    public static final int resUpperH1 = 0x7f0c010c;
    public static final int resUpperH2 = 0x7f0c0163;
    public static final int resUpperI = 0x7f0c0050;
    public static final int resUpperI0 = 0x7f0c00c3;
    public static final int resUpperI1 = 0x7f0c010d;
    public static final int resUpperI2 = 0x7f0c0166;
    /**
     * The gaps grow further on, for example I = 0x0050 to J = 0x0052 and M = 0x0059 to N = 0x005e,
     * so the uppercase band holds 26 names across 58 values.
     */
    public static final int resUpperJ = 0x7f0c0052;
    public static final int resUpperJ0 = 0x7f0c00c4;
    public static final int resUpperJ1 = 0x7f0c010f;
    public static final int resUpperJ2 = 0x7f0c0167;
    public static final int resUpperK = 0x7f0c0054;
    public static final int resUpperK0 = 0x7f0c00c5;
    public static final int resUpperK1 = 0x7f0c0111;
    public static final int resUpperK2 = 0x7f0c0168;
    public static final int resUpperL = 0x7f0c0058;
    public static final int resUpperL0 = 0x7f0c00c6;
    public static final int resUpperL1 = 0x7f0c0113;
    public static final int resUpperL2 = 0x7f0c0169;
    public static final int resUpperM = 0x7f0c0059;
    public static final int resUpperM0 = 0x7f0c00c7;
    public static final int resUpperM1 = 0x7f0c0117;
    public static final int resUpperM2 = 0x7f0c016a;
    public static final int resUpperN = 0x7f0c005e;
    public static final int resUpperN0 = 0x7f0c00c9;
    public static final int resUpperN1 = 0x7f0c0119;
    public static final int resUpperN2 = 0x7f0c016b;
    public static final int resUpperO = 0x7f0c0063;
    public static final int resUpperO0 = 0x7f0c00cb;
    public static final int resUpperO1 = 0x7f0c011a;
    public static final int resUpperO2 = 0x7f0c016c;
    public static final int resUpperP = 0x7f0c0067;
    public static final int resUpperP0 = 0x7f0c00cc;
    public static final int resUpperP1 = 0x7f0c011b;
    public static final int resUpperP2 = 0x7f0c016d;
    public static final int resUpperQ = 0x7f0c0068;
    public static final int resUpperQ0 = 0x7f0c00cd;
    public static final int resUpperQ1 = 0x7f0c011c;
    /**
     * Q2 jumps from P2 = 0x016d to 0x01a9, the widest gap in the uppercase suffix-2 band, leaving
     * 0x016e to 0x01a8 unused in this class.
     */
    public static final int resUpperQ2 = 0x7f0c01a9;
    public static final int resUpperR = 0x7f0c006a;
    public static final int resUpperR0 = 0x7f0c00d0;
    public static final int resUpperR1 = 0x7f0c011e;
    public static final int resUpperR2 = 0x7f0c01ac;
    public static final int resUpperS = 0x7f0c006e;
    public static final int resUpperS0 = 0x7f0c00d1;
    public static final int resUpperS1 = 0x7f0c0120;
    public static final int resUpperS2 = 0x7f0c01b0;
    public static final int resUpperT = 0x7f0c0072;
    public static final int resUpperT0 = 0x7f0c00d2;
    public static final int resUpperT1 = 0x7f0c0121;
    public static final int resUpperT2 = 0x7f0c01b6;
    public static final int resUpperU = 0x7f0c0077;
    public static final int resUpperU0 = 0x7f0c00d3;
    public static final int resUpperU1 = 0x7f0c0122;
    public static final int resUpperU2 = 0x7f0c01b9;
    public static final int resUpperV = 0x7f0c0078;
    public static final int resUpperV0 = 0x7f0c00d4;
    public static final int resUpperV1 = 0x7f0c0124;
    /**
     * V2 = 0x01cd sits 0x14 above U2 = 0x01b9, another wide step within the same band.
     */
    public static final int resUpperV2 = 0x7f0c01cd;
    public static final int resUpperW = 0x7f0c007a;
    public static final int resUpperW0 = 0x7f0c00d5;
    public static final int resUpperW1 = 0x7f0c0127;
    public static final int resUpperW2 = 0x7f0c01cf;
    public static final int resUpperX = 0x7f0c007b;
    public static final int resUpperX0 = 0x7f0c00d6;
    public static final int resUpperX1 = 0x7f0c0128;
    public static final int resUpperX2 = 0x7f0c01d2;
    public static final int resUpperY = 0x7f0c007c;
    public static final int resUpperY0 = 0x7f0c00d7;
    public static final int resUpperY1 = 0x7f0c0129;
    public static final int resUpperY2 = 0x7f0c01d6;
    public static final int resUpperZ = 0x7f0c0080;
    public static final int resUpperZ0 = 0x7f0c00db;
    public static final int resUpperZ1 = 0x7f0c012a;
    /**
     * Z2 = 0x01d9 closes the uppercase bands; the next value, 0x01da, is resLowerA3, which opens
     * the final band.
     */
    public static final int resUpperZ2 = 0x7f0c01d9;
    /**
     * Lowercase with no suffix fills 0x001c to 0x0046, the lowest values here; that span holds 43
     * values for 26 names, so gaps occur, as between A (0x001c) and B (0x0024).
     */
    public static final int resLowerA = 0x7f0c001c;
    /**
     * Lowercase suffix 0 runs from 0x0081 to 0x00b2, starting right after resUpperZ = 0x0080.
     */
    public static final int resLowerA0 = 0x7f0c0081;
    /**
     * Lowercase suffix 1 runs from 0x00dd to 0x0100, after resUpperZ0 = 0x00db, with 0x00dc
     * skipped.
     */
    public static final int resLowerA1 = 0x7f0c00dd;
    /**
     * Lowercase suffix 2 runs from 0x012d to 0x0153 and ends one below resUpperA2 = 0x0154.
     */
    public static final int resLowerA2 = 0x7f0c012d;
    /**
     * Suffix 3 exists only for lowercase A to N: fourteen constants from 0x01da (A3) to 0x01f9
     * (N3), the highest values in the class.
     */
    public static final int resLowerA3 = 0x7f0c01da;
    public static final int resLowerB = 0x7f0c0024;
    public static final int resLowerB0 = 0x7f0c0082;
    public static final int resLowerB1 = 0x7f0c00de;
    public static final int resLowerB2 = 0x7f0c012e;
    public static final int resLowerB3 = 0x7f0c01e2;
    public static final int resLowerC = 0x7f0c0025;
    public static final int resLowerC0 = 0x7f0c0083;
    public static final int resLowerC1 = 0x7f0c00df;
    public static final int resLowerC2 = 0x7f0c012f;
    public static final int resLowerC3 = 0x7f0c01e3;
    public static final int resLowerD = 0x7f0c0026;
    public static final int resLowerD0 = 0x7f0c0084;
    public static final int resLowerD1 = 0x7f0c00e0;
    public static final int resLowerD2 = 0x7f0c0131;
    public static final int resLowerD3 = 0x7f0c01e4;
    public static final int resLowerE = 0x7f0c0028;
    public static final int resLowerE0 = 0x7f0c0085;
    public static final int resLowerE1 = 0x7f0c00e2;
    public static final int resLowerE2 = 0x7f0c0133;
    public static final int resLowerE3 = 0x7f0c01e5;
    public static final int resLowerF = 0x7f0c002a;
    public static final int resLowerF0 = 0x7f0c0086;
    public static final int resLowerF1 = 0x7f0c00e3;
    public static final int resLowerF2 = 0x7f0c0134;
    public static final int resLowerF3 = 0x7f0c01e8;
    public static final int resLowerG = 0x7f0c002c;
    public static final int resLowerG0 = 0x7f0c0087;
    public static final int resLowerG1 = 0x7f0c00e5;
    public static final int resLowerG2 = 0x7f0c0135;
    public static final int resLowerG3 = 0x7f0c01eb;
    public static final int resLowerH = 0x7f0c002d;
    public static final int resLowerH0 = 0x7f0c0088;
    public static final int resLowerH1 = 0x7f0c00e6;
    public static final int resLowerH2 = 0x7f0c0136;
    public static final int resLowerH3 = 0x7f0c01ef;
    public static final int resLowerI = 0x7f0c002e;
    /**
     * I0 = 0x0099 follows H0 = 0x0088, so sixteen values (0x0089 to 0x0098) inside the lowercase
     * suffix-0 band go unused here.
     */
    public static final int resLowerI0 = 0x7f0c0099;
    public static final int resLowerI1 = 0x7f0c00e7;
    public static final int resLowerI2 = 0x7f0c0137;
    public static final int resLowerI3 = 0x7f0c01f0;
    public static final int resLowerJ = 0x7f0c0031;
    public static final int resLowerJ0 = 0x7f0c009a;
    public static final int resLowerJ1 = 0x7f0c00e8;
    public static final int resLowerJ2 = 0x7f0c0139;
    public static final int resLowerJ3 = 0x7f0c01f1;
    public static final int resLowerK = 0x7f0c0032;
    public static final int resLowerK0 = 0x7f0c009b;
    public static final int resLowerK1 = 0x7f0c00e9;
    public static final int resLowerK2 = 0x7f0c013a;
    public static final int resLowerK3 = 0x7f0c01f2;
    public static final int resLowerL = 0x7f0c0033;
    public static final int resLowerL0 = 0x7f0c009c;
    public static final int resLowerL1 = 0x7f0c00eb;
    public static final int resLowerL2 = 0x7f0c013c;
    /**
     * L3 = 0x01f7 follows K3 = 0x01f2, so the suffix-3 band is not contiguous either.
     */
    public static final int resLowerL3 = 0x7f0c01f7;
    public static final int resLowerM = 0x7f0c0034;
    public static final int resLowerM0 = 0x7f0c009e;
    public static final int resLowerM1 = 0x7f0c00ec;
    public static final int resLowerM2 = 0x7f0c013f;
    public static final int resLowerM3 = 0x7f0c01f8;
    public static final int resLowerN = 0x7f0c0035;
    public static final int resLowerN0 = 0x7f0c009f;
    public static final int resLowerN1 = 0x7f0c00ed;
    public static final int resLowerN2 = 0x7f0c0140;
    public static final int resLowerN3 = 0x7f0c01f9;
    /**
     * From O onward the lowercase letters have only the unsuffixed form and suffixes 0, 1 and 2; a
     * name such as resLowerO3 is not declared and would not compile.
     */
    public static final int resLowerO = 0x7f0c0036;
    public static final int resLowerO0 = 0x7f0c00a1;
    public static final int resLowerO1 = 0x7f0c00ee;
    public static final int resLowerO2 = 0x7f0c0145;
    public static final int resLowerP = 0x7f0c0037;
    public static final int resLowerP0 = 0x7f0c00a2;
    public static final int resLowerP1 = 0x7f0c00f0;
    public static final int resLowerP2 = 0x7f0c0146;
    public static final int resLowerQ = 0x7f0c0038;
    public static final int resLowerQ0 = 0x7f0c00a4;
    public static final int resLowerQ1 = 0x7f0c00f2;
    public static final int resLowerQ2 = 0x7f0c0147;
    public static final int resLowerR = 0x7f0c0039;
    public static final int resLowerR0 = 0x7f0c00a5;
    public static final int resLowerR1 = 0x7f0c00f3;
    public static final int resLowerR2 = 0x7f0c014a;
    public static final int resLowerS = 0x7f0c003b;
    public static final int resLowerS0 = 0x7f0c00a6;
    public static final int resLowerS1 = 0x7f0c00f4;
    public static final int resLowerS2 = 0x7f0c014b;
    public static final int resLowerT = 0x7f0c003c;
    public static final int resLowerT0 = 0x7f0c00a7;
    public static final int resLowerT1 = 0x7f0c00f5;
    public static final int resLowerT2 = 0x7f0c014c;
    public static final int resLowerU = 0x7f0c0040;
    public static final int resLowerU0 = 0x7f0c00a8;
    public static final int resLowerU1 = 0x7f0c00f6;
    public static final int resLowerU2 = 0x7f0c014d;
    public static final int resLowerV = 0x7f0c0042;
    public static final int resLowerV0 = 0x7f0c00ab;
    public static final int resLowerV1 = 0x7f0c00f7;
    public static final int resLowerV2 = 0x7f0c014e;
    public static final int resLowerW = 0x7f0c0043;
    public static final int resLowerW0 = 0x7f0c00ac;
    public static final int resLowerW1 = 0x7f0c00f8;
    public static final int resLowerW2 = 0x7f0c014f;
    public static final int resLowerX = 0x7f0c0044;
    public static final int resLowerX0 = 0x7f0c00ad;
    /**
     * X1 = 0x00fb follows W1 = 0x00f8, which skips 0x00f9 and 0x00fa.
     */
    public static final int resLowerX1 = 0x7f0c00fb;
    public static final int resLowerX2 = 0x7f0c0151;
    public static final int resLowerY = 0x7f0c0045;
    public static final int resLowerY0 = 0x7f0c00ae;
    public static final int resLowerY1 = 0x7f0c00fc;
    public static final int resLowerY2 = 0x7f0c0152;
    public static final int resLowerZ = 0x7f0c0046;
    public static final int resLowerZ0 = 0x7f0c00b2;
    /**
     * Z1 = 0x0100 ends the lowercase suffix-1 band; resUpperA1 = 0x0102 starts the next band, two
     * values higher.
     */
    public static final int resLowerZ1 = 0x7f0c0100;
    /**
     * Z2 = 0x0153 is the last lowercase suffix-2 value, one below resUpperA2 = 0x0154, so these
     * two bands meet with no gap.
     */
    public static final int resLowerZ2 = 0x7f0c0153;
}
