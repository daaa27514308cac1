package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import com.miberen.mapapp.R

/**
 * Button holding a fade duration read from the resources.
 */
class FadeButton(ctx: Context, attr: AttributeSet?) : AppCompatButton(ctx, attr) {

    private val animDurationMs: Long

    init {
        // The duration is read once at construction and kept in milliseconds.
        this.animDurationMs = resources.getInteger(R.integer.fadeDuration).toLong()
    }

}
