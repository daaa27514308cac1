/*
 * Contract for objects that handle an activity result and carry an optional key. Its Listener
 * reports either a ready file path or a failure message.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Interface defining a result handler for activities.
 */
interface ResultHandler {

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

    val key: String?

    interface Listener {
        fun onFileReady(context: Context, path: String)

        fun onFailure(msg: String)
    }
}
