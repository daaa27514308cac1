/*
 * A private factory that returns a new UtmConverter on each call.
 */
package com.miberen.mapapp

import app.geo.UtmConverter

private object LazyHolderFactory : () -> UtmConverter {
    override fun invoke(): UtmConverter {
        return UtmConverter()
    }
}
