/*
 * Declares a final class with no fields, methods or declared constructors.
 */
package com.miberen.mapapp;

public final class EmptyHolder {
}
