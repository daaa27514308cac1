/*
 * Fragment that shows the track style preview layout; it passes false to inflate because the
 * fragment system attaches the returned view to the container itself.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.miberen.mapapp.R

class TrackStylePreviewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.track_style_preview, container, false)
    }
}
