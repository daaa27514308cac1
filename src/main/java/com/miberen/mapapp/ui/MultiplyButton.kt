package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * The playback speed button of the track and route animations: shows the factor ("4x") and
 * doubles it on each click, up to 64, after which it starts again at 1.
 */
class MultiplyButton @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : AppCompatButton(ctx, attrs) {

    fun interface FactorChangedListener {
        fun onFactorChanged(factor: Int)
    }

    private var listener: FactorChangedListener? = null

    var multiplyFactor: Int = 1
        set(value) {
            field = value
            text = "${value}x"
        }

    init {
        multiplyFactor = 1
        setOnClickListener {
            multiplyFactor = if (multiplyFactor >= 64) 1 else multiplyFactor * 2
            listener?.onFactorChanged(multiplyFactor)
        }
    }

    fun setFactorChangedListener(l: FactorChangedListener?) {
        listener = l
    }
}
