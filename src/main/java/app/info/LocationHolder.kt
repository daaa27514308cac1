package app.info

import android.content.Context
import app.geo2.GeometryStore
import app.layers.ShapeStore
import com.miberen.mapapp.LazyValue

class LocationHolder private constructor(ctx: Context) {

    /** The shape collection the style editor finds its shape in; set by the screen that opens it. */
    var controller: GeometryStore? = null

    private val entries = ArrayList<Any>()

    private val settings = ShapeStore.get(ctx)

    /**
     * The constructor is private, so instances come only through this factory.
     */
    companion object Factory: LazyValue<LocationHolder, Context>(::LocationHolder)
}
