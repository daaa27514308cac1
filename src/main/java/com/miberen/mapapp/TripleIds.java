/*
 * Holds three int constants; 0x7f110002 and 0x7f110003 are skipped between the second and third.
 */
package com.miberen.mapapp;

public final class TripleIds {
    public static final int firstResourceId = 0x7f110000;
    public static final int secondResourceId = 0x7f110001;
    public static final int thirdResourceId = 0x7f110004;
}
