/*
 * Supplies the activity's default ViewModel factory, read each time invoke is called rather than
 * when constructed.
 */
package com.miberen.mapapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProvider(private val activity: ComponentActivity) :
    Function0<ViewModelProvider.Factory> {

    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
