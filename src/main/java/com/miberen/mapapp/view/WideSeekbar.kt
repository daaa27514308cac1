/*
 * A horizontal row of label, seek bar and value text, where an attached ValueMapper turns the
 * bar's integer positions into typed values. setValueMapper links the mapper back to this bar,
 * sets the bar's maximum to the mapper's steps and shows its position. Code-driven changes go
 * through the mapper's moveTo, which clamps and stores the position and redraws the bar but tells
 * no listener. A drag arrives in onProgressChanged, which writes the position into the mapper,
 * updates the value text and notifies the listener with byUser true. The mapper's progress is the
 * one stored position that both sides read.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.text.DecimalFormat

/**
 * A labelled seek bar whose positions a [ValueMapper] turns into values (a percentage, a decimal
 * range or a list of names); the mapper's listener hears every change.
 */
class WideSeekbar(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs),
    SeekBar.OnSeekBarChangeListener {

    interface ValueListener<T> {
        fun onValueChanged(value: T, byUser: Boolean)
    }

    /**
     * Maps the seek bar's positions 0..[steps] to values.
     */
    abstract class ValueMapper<T> {
        var listener: ValueListener<T>? = null
        /**
         * Set by setValueMapper and cleared when another mapper replaces this one, so a detached
         * mapper's moveTo changes its position without redrawing any bar.
         */
        internal var bar: WideSeekbar? = null

        /** The current position. */
        var progress = 0
            internal set

        /**
         * The largest position, used as the seek bar's max; positions run 0..steps inclusive.
         */
        abstract val steps: Int

        abstract fun valueAt(position: Int): T

        open fun format(value: T): String = value.toString()

        val currentValue: T get() = valueAt(progress)

        @JvmName("setValueListener")
        fun setListener(l: ValueListener<T>?) {
            listener = l
        }

        /**
         * Clamps, e.g. PercentValueMapper.setValue(130f) rounds to 130 and stores 100.
         * notifyChanged is not called here, so the listener hears only drags.
         */
        protected fun moveTo(position: Int) {
            progress = position.coerceIn(0, steps)
            bar?.showProgress()
        }

        internal fun notifyChanged(byUser: Boolean) {
            listener?.onValueChanged(currentValue, byUser)
        }
    }

    /** 0 to 100 percent in steps of 1. */
    class PercentValueMapper : ValueMapper<Float>() {
        override val steps = 100
        override fun valueAt(position: Int): Float = position.toFloat()
        override fun format(value: Float): String = "${value.toInt()}%"

        fun setValue(value: Float) = moveTo(Math.round(value))
    }

    /** [min] to [max] in 100 steps. */
    class DecimalFloatValueMapper(private val min: Float, private val max: Float) : ValueMapper<Float>() {
        override val steps = 100
        /**
         * With min 0.5, max 2.5 and position 25 this gives 0.5 + 2.0 * 25 / 100 = 1.0.
         */
        override fun valueAt(position: Int): Float = min + (max - min) * position / steps
        override fun format(value: Float): String = DecimalFormat("#0.0#").format(value)

        /**
         * The setter inverts valueAt: 1.0 with the range above gives (0.5 / 2.0) * 100 = 25.
         * Values outside the range are clamped by moveTo.
         */
        var value: Float
            get() = currentValue
            set(v) = moveTo(Math.round((v - min) / (max - min) * steps))
    }

    /** One position per name, starting at [initial]. */
    class StringValueMapper(private val values: Array<String>, initial: String) : ValueMapper<String>() {
        /**
         * Runs before the steps initializer below and assigns progress directly rather than
         * through moveTo. A name that is not in the array gives indexOf -1, which becomes position
         * 0.
         */
        init {
            progress = values.indexOf(initial).coerceAtLeast(0)
        }

        /**
         * Three names give positions 0..2.
         */
        override val steps = values.size - 1
        override fun valueAt(position: Int): String = values[position]

        fun getIndex(): Int = progress
    }

    private val labelView = TextView(ctx)
    private val valueView = TextView(ctx)
    private val seekBar = SeekBar(ctx)
    private var mapper: ValueMapper<*>? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(labelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(valueView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(this)
    }

    val valueMapper: ValueMapper<*>? get() = mapper

    fun setValueMapper(m: ValueMapper<*>) {
        mapper?.bar = null
        mapper = m
        m.bar = this
        // The max is set before showProgress writes the position, so the bar does not clamp the
        // new position to the old mapper's max.
        seekBar.max = m.steps
        showProgress()
    }

    fun setLabel(label: String?) {
        labelView.text = label
    }

    internal fun showProgress() {
        val m = mapper ?: return
        // This programmatic change calls back into onProgressChanged with fromUser false, which is
        // ignored, so no listener fires.
        seekBar.progress = m.progress
        showValue(m)
    }

    /**
     * The type parameter binds the star-projected mapper's T, so format accepts currentValue.
     */
    private fun <T> showValue(m: ValueMapper<T>) {
        valueView.text = m.format(m.currentValue)
    }

    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        val m = mapper ?: return
        // Non-user changes come from showProgress, where the mapper already holds this position.
        if (!fromUser) return
        m.progress = progress
        showValue(m)
        m.notifyChanged(true)
    }

    override fun onStartTrackingTouch(sb: SeekBar) {}

    override fun onStopTrackingTouch(sb: SeekBar) {}
}
