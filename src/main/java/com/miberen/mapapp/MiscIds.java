/*
 * Holds one compile-time int constant, which javac inlines into every class that reads it.
 */
package com.miberen.mapapp;

public final class MiscIds {
    public static final int resourceId = 0x7f0f0000;
}
