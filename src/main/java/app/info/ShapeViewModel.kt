/*
 * Holds the data observed by the shape info screen: a title and description taken from a
 * LocatedItem through setShape, plus a geometry store and a single shape that callers set
 * directly.
 */
package app.info

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.geo2.GeometryStore
import app.geo2.Shape
import com.miberen.mapapp.LocatedItem

class ShapeViewModel(app: Application) : AndroidViewModel(app) {

    private var shape: LocatedItem? = null

    val geoObject: MutableLiveData<GeometryStore> = MutableLiveData()
    private val titleField: MutableLiveData<String> = MutableLiveData()
    private val descriptionField: MutableLiveData<String> = MutableLiveData()

    val geometry: MutableLiveData<Shape<*>> = MutableLiveData()

    /**
     * A null item only clears the stored item, and title and description keep their last values.
     * Assigning value must happen on the main thread.
     */
    fun setShape(shape: LocatedItem?) {
        if (shape != null) {
            this.titleField.value = shape.name
            this.descriptionField.value = shape.description
        }
        this.shape = shape
    }

    val title: MutableLiveData<String>
        get() = titleField

    val description: MutableLiveData<String>
        get() = descriptionField
}
