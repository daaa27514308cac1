package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.view.WideSeekbar

/**
 * Panel over the map to pick the map's base scale (1x to 4x). The choice goes to the preference
 * "map.scale", which the map applies as it changes; any touch on the map closes the panel.
 */
class ZoomControlFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.frag_zoom_control, container, false)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val seekbar = v.findViewById<WideSeekbar>(R.id.sb_zoom_scale)
        val mapper = WideSeekbar.DecimalFloatValueMapper(1f, 4f)
        mapper.value = prefs.getFloat("map.scale", 1f)
        mapper.listener = object : WideSeekbar.ValueListener<Float> {
            override fun onValueChanged(value: Float, byUser: Boolean) {
                prefs.edit().putFloat("map.scale", value).apply()
            }
        }
        seekbar.setLabel(getString(R.string.map_scale))
        seekbar.setValueMapper(mapper)
        return v
    }

    override fun onStart() {
        super.onStart()
        ZoomScaleHint.active = true
    }

    override fun onStop() {
        ZoomScaleHint.active = false
        super.onStop()
    }
}

/**
 * Whether the zoom scale panel is shown.
 */
object ZoomScaleHint {
    @Volatile
    internal var active = false

    fun isActive(): Boolean = active
}
