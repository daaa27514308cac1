/*
 * Hosts the measurements fragment as the activity's whole content, passing the intent's extras on
 * as its arguments.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Lists the saved measurements in a [StoredMeasurementsFragment].
 */
class StoredMeasurementsFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; after recreation the fragment manager restores the tagged
        // fragment itself, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            val fragment = StoredMeasurementsFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, "frag_stored_measurements")
                .commit()
        }
    }
}
