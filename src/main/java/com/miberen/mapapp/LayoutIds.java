/*
 * Holds two fixed public int constants under layout-related names.
 */
package com.miberen.mapapp;

public final class LayoutIds {
    public static final int layoutNameFragmentId = 2131361799;
    public static final int layoutUrlFragmentId = 2131361857;
}
