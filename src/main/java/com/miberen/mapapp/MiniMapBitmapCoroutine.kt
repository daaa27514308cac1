package com.miberen.mapapp

import android.graphics.Bitmap
import app.geo.AppLog
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity.CoordPoint
import java.io.IOException

private suspend fun AddWaypointFromCoordinatesActivity.miniMapBitmapCoroutine(
    wp: AddWaypointFromCoordinatesActivity,
    coordPoint: CoordPoint,
): Bitmap? {
    // On IOException the error is logged, the preview cleared, and null returned; other exceptions
    // propagate.
    return try {
        getMinimapRenderer(wp).renderTile(coordPoint.latitude, coordPoint.longitude)
    } catch (e: IOException) {
        AppLog.logErrorTag(e)
        setPreviewImage(wp, null)
        null
    }
}
