/*
 * Compiles a new pattern on each call: one or two digits, optional spaces, then one letter from C
 * to X.
 */
package com.miberen.mapapp

import java.util.regex.Pattern

private object CoordinatePatternFactory : () -> Pattern {

    override fun invoke(): Pattern {
        return Pattern.compile("([0-9]{1,2}) *([C-X]{1})")
    }

}
