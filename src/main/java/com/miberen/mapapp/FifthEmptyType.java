/*
 * A final class with no members; it carries no state.
 */
package com.miberen.mapapp;

public final class FifthEmptyType
{
}
