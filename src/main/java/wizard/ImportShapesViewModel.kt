/*
 * Loads a shape file into a GeometryStore off the main thread and then saves it to ShapeStore
 * under a chosen name. readShapes runs first: it fills collectionLive, the three count LiveData
 * and nameLive, or puts a message in errorLive. startImport later reads collectionLive and
 * nameLive back, so it can only insert after a successful read.
 */
package wizard

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.geo.AppLog
import app.geo.FileUtils
import app.geo.getErrorMessage
import app.geo2.GeometryStore
import app.info.GeoReader as FeatureCollection
import app.layers.ShapeStore
import com.miberen.mapapp.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImportShapesViewModel : ViewModel() {

    val collectionLive = MutableLiveData<GeometryStore>()
    val featureCountLive = MutableLiveData<Int>()
    val lineCountLive = MutableLiveData<Int>()
    val polygonCountLive = MutableLiveData<Int>()

    val errorLive = MutableLiveData<String>()
    val nameLive = MutableLiveData<String>()
    val nameErrorLive = MutableLiveData<String>()

    var canImport = false

    var canCancel = false

    var reloadOnResume = false

    /**
     * Returns true only after the insert. It returns false, with a message on nameErrorLive or
     * errorLive, when the name is blank or no collection has been read.
     */
    fun startImport(ctx: Context): Boolean {
        // The name comes from nameLive, which readShapes fills with the file's display name. A
        // blank name stops the import before any data check.
        val name = nameLive.value
        if (name == null || name.isBlank()) {
            nameErrorLive.value = ctx.getString(R.string.errorNameMissing)
            return false
        }
        val collection = collectionLive.value
        if (collection == null) {
            errorLive.value = ctx.getString(R.string.errorNoData)
            return false
        }
        val ds = ShapeStore.holder.get(ctx)
        ds.insertCollection(collection, name)
        return true
    }

    fun readShapes(ctx: Context, shapeReader: FeatureCollection, shapeFile: Uri) {
        // The coroutine keeps only the application context, not the context passed in, while the
        // file is read.
        val appCtx = ctx.applicationContext
        // This runs in viewModelScope on Main, so every LiveData.value assignment below happens on
        // the main thread. The work is cancelled when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val collection = withContext(Dispatchers.IO) {
                    shapeReader.readUri(appCtx, shapeFile, null)
                }
                if (collection == null || collection.isEmpty) {
                    errorLive.value = FileUtils.getDisplayName(appCtx, shapeFile) + " contains no data!"
                } else {
                    collectionLive.value = collection

                    featureCountLive.value = collection.objects.size
                    // Paths and points are summed, so 3 paths and 2 points give 5.
                    lineCountLive.value = collection.paths.size + collection.points.size
                    polygonCountLive.value = collection.polygons.size + collection.multiPolygons.size

                    nameLive.value = FileUtils.getDisplayName(appCtx, shapeFile)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that clearing the ViewModel is not logged or shown
                // as an error.
                if (e is CancellationException) throw e
                AppLog.logError(e)
                errorLive.value = e.getErrorMessage(appCtx)
            }
        }
    }
}
