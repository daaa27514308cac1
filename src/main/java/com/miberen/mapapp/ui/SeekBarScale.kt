/*
 * Maps float values onto SeekBar progress. bind sizes the bar for a range and step and returns a
 * binding that converts both ways. The two object functions use a separate 0 to 100 scale.
 */
package com.miberen.mapapp.ui

import android.widget.SeekBar
import kotlin.math.roundToInt

/**
 * Defines means to translate the SeekBar's progress range to given values.
 */
object SeekBarScale {
    fun bind(sb: SeekBar, minValue: Float, maxValue: Float, steps: Float, startValue: Float): SeekBarBinding {
        // max is set before progress so the start value is not clamped to an older max; min 0, max
        // 10, steps 0.5 give 20.
        sb.max = ((maxValue - minValue) / steps).toInt()
        val binding = SeekBarBinding(sb, steps, minValue, startValue)
        sb.progress = binding.valueToProgress(startValue)
        return binding
    }

    /**
     * Example: progress 25 with range 10..50 gives 20.
     */
    fun progressToValue(prg: Int, minValue: Float, maxValue: Float): Float = (prg / 100f) * (maxValue - minValue) + minValue

    fun valueToProgress(v: Float, minValue: Float, maxValue: Float): Int = ((v - minValue) / (maxValue - minValue) * 100.0).roundToInt()

    /**
     * Binds a SeekBar to a value/progress range.
     *
     */
    class SeekBarBinding(private val seekBar: SeekBar, steps: Float, private val minValue: Float, private val startValue: Float) {

        private val progressScale = 1f / steps

        private fun progressToValue(prg: Int) = prg / progressScale + minValue

        private fun readValue(sb: SeekBar) = progressToValue(sb.progress)

        var value: Float
            get() = readValue(seekBar)
            set(v) {
                seekBar.progress = valueToProgress(v)
            }

        // With steps 0.5 the scale is 2: value 3.2 gives round(6.4) = 6, read back as 3.0.
        fun valueToProgress(v: Float): Int = ((v - minValue) * progressScale).roundToInt()
    }
}
