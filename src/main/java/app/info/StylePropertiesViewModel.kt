/*
 * Holds the edited shape in LiveData that is shared with the fragment through the activity, and
 * reads the GeometryStore from LocationHolder's controller once, at construction.
 */
package app.info

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.geo2.GeometryStore
import app.geo2.Shape

class StylePropertiesViewModel(app: Application) : AndroidViewModel(app) {
    val state: MutableLiveData<Shape<*>> = MutableLiveData()
    private val repository: LocationHolder
    val loader : GeometryStore?

    init {
        val ctx = getApplication<Application>().applicationContext
        repository = LocationHolder.get(ctx)
        loader = repository.controller
    }
}
