/*
 * Supplies the activity's ViewModelStore, read each time invoke is called rather than when
 * constructed.
 */
package com.miberen.mapapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(private val activity: ComponentActivity) :
    Function0<ViewModelStore> {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
