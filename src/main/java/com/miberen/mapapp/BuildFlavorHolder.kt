package com.miberen.mapapp

/**
 * The store that this build is made for.
 */
object BuildFlavorHolder {

    /**
     * Google Play: the flavour links to its market page and buys through Play Billing.
     */
    var provider = Flavor.GOOGLE
        private set
}
