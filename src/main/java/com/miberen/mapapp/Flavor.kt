/*
 * Declares three flavor constants, GOOGLE, AMAZON and HUAWEI, with no state.
 */
package com.miberen.mapapp

enum class Flavor {
    GOOGLE,
    AMAZON,
    HUAWEI
}
