/*
 * Defines a callback that receives a result unless it has been cancelled; the file variant lets
 * only subclasses set the cancel flag.
 */
package app.geo

import java.io.File

interface CancelableCallback<T> {

    val isCancelled: Boolean

    fun deliver(t: T)

    abstract class FileCallback : CancelableCallback<File> {

        override var isCancelled = false
            protected set
    }
}
