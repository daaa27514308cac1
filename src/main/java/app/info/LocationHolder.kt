package app.info

import android.content.Context
import app.geo2.GeometryStore
import app.layers.ShapeStore
import com.miberen.mapapp.LazyValue

class LocationHolder private constructor(ctx: Context) {

    var controller: GeometryStore? = null
        private set

    private val entries = ArrayList<Any>()

    private val settings = ShapeStore.get(ctx)

    /**
     * The constructor is private, so instances come only through this factory.
     */
    companion object Factory: LazyValue<LocationHolder, Context>(::LocationHolder)
}
