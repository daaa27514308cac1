/*
 * Supplies ViewModel creation extras from the caller's producer when one is given and returns
 * non-null, otherwise the activity's default extras.
 */
package com.miberen.mapapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {

    override fun invoke(): CreationExtras {
        extrasProducer?.invoke()?.let {
            return it
        }

        return activity.defaultViewModelCreationExtras
    }
}
