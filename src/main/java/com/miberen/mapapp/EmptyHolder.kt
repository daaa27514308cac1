/*
 * Declares an empty class with no members, state or behavior.
 */
package com.miberen.mapapp

class EmptyHolder
