/*
 * Draws a row of numbered circles, one per integer from minValue to maxValue, joined by lines, and
 * lets touch pick a single value (High) or a range (LowAndHigh). onSizeChanged passes the size to
 * updateLayout, which sets the segment width, the thumb radius and the first segment's centre.
 * valueAt maps a touch x back to a value using those numbers, and onDraw fills every circle
 * between valueLow and valueHigh. onTouchEvent sends each event through updateValue, which moves
 * one thumb, updates the floating label and calls the listener. While a finger moves, the label
 * goes to the attached indicator view if there is one, else it is drawn on this view.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.TextOverlay
import com.miberen.mapapp.ui.resolveColorAttr
import com.miberen.mapapp.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * view with a set of segments between min, max to represent the value.
 * e.g. 1, 2, ... 10
 */
class SegmentsSeekbar(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    /**
     * High moves only valueHigh, with valueLow set from minValue; LowAndHigh moves two thumbs, and
     * a touch never pushes one past the other.
     */
    enum class Mode {
        High,
        LowAndHigh
    }

    /**
     * In LowAndHigh mode the high callback fires on every touch event that picks the high thumb,
     * even if the value is unchanged; in High mode it fires only on a change. onRelease follows
     * both ACTION_UP and ACTION_CANCEL.
     */
    interface SeekbarChangeListener {
        fun onValueHighChanged(value: Int)
        fun onValueLowChanged(value: Int)
        fun onRelease()
    }

    /**
     * Upper bound for thumbRadius; updateLayout takes the smaller of this and half the segment
     * width less 2 px.
     */
    private val maxRadius = resources.getDimension(R.dimen.segment_max_radius)
    private val accentColor = ctx.resolveColorAttr(android.R.attr.colorAccent)
    /**
     * Shared by connector lines and circles. onDraw switches its style per circle and setEnabled
     * swaps its colour; lines are stroked whatever the style.
     */
    private val fillPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = resources.getDimension(R.dimen.segment_stroke_width)
        color = accentColor
        style = Paint.Style.FILL
    }
    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, R.color.segment_text)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.MONOSPACE
    }
    /**
     * Copies textPaint so only the colour differs; updateLayout sets the text size on both.
     */
    private val dimTextPaint =
        Paint(textPaint).apply { color = ContextCompat.getColor(ctx, R.color.text_dim) }

    /**
     * Holds the value being dragged; updateValue sets its text, and onDraw draws it only when no
     * indicator view is attached.
     */
    private val thumbLabel =
        TextLabel(
            ctx,
            textSize = ctx.resources.getDimension(R.dimen.label_text_size),
            textColor = accentColor,
            bgColor = ContextCompat.getColor(ctx, R.color.label_contrast),
            hAlign = TextOverlay.HorizontalAlign.CENTER,
            vAlign = TextOverlay.VerticalAlign.BOTTOM
        ).apply { backgroundStyle = TextOverlay.ShapeType.Circle }

    /**
     * Setting an indicator pushes this view's accent colour into it first; its x bounds are sent
     * only when updateLayout next runs.
     */
    var inidicatorView: SegmentsSeekbarTouchIndicatorView?
        get() = indicatorView
        set(value) {
            value?.colorControl = accentColor
            indicatorView = value
        }
    private var width = 0f
    private var height = 0f
    private var centerY = 0f
    private var firstSegmentX = 0f
    private var segmentWidth = 0f
    private var thumbRadius = 0f
    /**
     * Set only on ACTION_MOVE, so a tap that never moves shows no floating label.
     */
    private var touching = false
    private var touchX = 0f
    private var indicatorView: SegmentsSeekbarTouchIndicatorView? = null

    var seekbarChangeListener: SeekbarChangeListener? = null

    /**
     * In High mode valueLow follows minValue, so the selection starts at the first segment. Until
     * updateLayout has run once, the new range waits for onSizeChanged.
     */
    var minValue = 1
        set(value) {
            field = value
            if (mode == Mode.High) valueLow = value
            if (layoutReady) updateLayout()
        }
    var maxValue = 10
        set(value) {
            field = value
            if (layoutReady) updateLayout()
        }

    /**
     * Assigning this or valueLow directly neither redraws nor calls the listener; the change shows
     * at the next draw.
     */
    var valueHigh = 5

    var valueLow = 0

    /**
     * Which thumb a LowAndHigh drag moves; chosen on ACTION_DOWN or when both thumbs share a
     * value, and reset on ACTION_UP and ACTION_CANCEL.
     */
    private var movingLow = false

    var mode = Mode.High

    /**
     * Setters run in order: minValue first (mode is still High here, so valueLow takes it), then
     * maxValue, valueHigh and mode. valueLow is read from XML only in LowAndHigh mode, defaulting
     * to minValue.
     */
    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.SegmentsSeekbar)
            minValue = a.getInt(R.styleable.SegmentsSeekbar_minValue, minValue)
            maxValue = a.getInt(R.styleable.SegmentsSeekbar_maxValue, maxValue)
            valueHigh = a.getInt(R.styleable.SegmentsSeekbar_valueHigh, valueHigh)
            mode = if (a.getBoolean(R.styleable.SegmentsSeekbar_lowAndHigh, false)) {
                Mode.LowAndHigh
            } else {
                Mode.High
            }
            valueLow = if (mode == Mode.LowAndHigh) {
                a.getInt(R.styleable.SegmentsSeekbar_valueLow, minValue)
            } else {
                minValue
            }
            a.recycle()
        }
    }

    /**
     * Declared after init, so the setters called from init see false and skip updateLayout; it
     * turns true only inside updateLayout, reached first from onSizeChanged.
     */
    private var layoutReady = false

    /**
     * The baseline sits the font descent plus 2 px below y, and x moves 1 px left; both text
     * paints are centre-aligned, so x is the circle centre.
     */
    private fun drawValue(canvas: Canvas, value: Int, x: Float, y: Float, paint: Paint) {
        canvas.drawText(
            value.toString(),
            x - 1,
            y + paint.descent() + 2,
            paint
        )
    }

    /**
     * Segments are square: the width is split evenly, but no segment is wider than the view is
     * tall, and the row is centred. Example: width 500, height 40 and values 1..10 give 10
     * segments, segmentWidth min(40, 50) = 40, firstSegmentX (500 - 400) / 2 + 20 = 70, last
     * centre 70 + 9 * 40 = 430, text size 13.2.
     */
    private fun updateLayout() {
        val numSegments = maxValue - minValue + 1
        segmentWidth = min(height, width / numSegments)
        thumbRadius = min((segmentWidth / 2) - 2f, maxRadius)
        firstSegmentX =
            (width - (numSegments * segmentWidth)) / 2 + (segmentWidth / 2) /* center of the first segment */

        textPaint.textSize = segmentWidth * 0.33f
        dimTextPaint.textSize = segmentWidth * 0.33f

        // The indicator clamps its label between the first and last circle centres; its setters
        // only narrow, so these bounds combine with its own margins.
        indicatorView?.apply {
            minX = firstSegmentX
            maxX = firstSegmentX + (numSegments - 1) * segmentWidth
        }

        layoutReady = true
    }

    /**
     * Maps x to a value and moves the thumb chosen by mode and movingLow. A value that would pass
     * the other thumb is dropped: with low 3 and high 5, dragging the high thumb to 2 leaves both
     * unchanged.
     */
    private fun updateValue(x: Float) {
        val newValue = valueAt(x)
        when (mode) {
            Mode.High -> {
                if (newValue != valueHigh) {
                    valueHigh = newValue
                    thumbLabel.setText(valueHigh.toString())
                    seekbarChangeListener?.onValueHighChanged(valueHigh)
                }
            }
            Mode.LowAndHigh -> {
                // While both thumbs share a value, the side of the touch picks which one moves.
                if (valueLow == valueHigh) movingLow = newValue < valueLow
                if (!movingLow) {
                    if (newValue >= valueLow) {
                        valueHigh = newValue
                        thumbLabel.setText(valueHigh.toString())
                        seekbarChangeListener?.onValueHighChanged(valueHigh)
                    }
                } else if (newValue <= valueHigh) {
                    valueLow = newValue
                    thumbLabel.setText(valueLow.toString())
                    seekbarChangeListener?.onValueLowChanged(valueLow)
                }
            }
        }

    }

    /**
     * Rounds to the nearest segment centre and clamps into minValue..maxValue. Example with
     * firstSegmentX 70 and segmentWidth 40: x 125 gives 1.375, rounded 1, so minValue + 1; x 0
     * gives -1.75, rounded -2, clamped to minValue.
     */
    private fun valueAt(touchX: Float): Int {
        val relativePos = (touchX - firstSegmentX) / segmentWidth
        return max(min(minValue + relativePos.roundToInt(), maxValue), minValue)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // segX walks across circle centres; each line after the first runs from the previous
        // circle's edge to this one's edge.
        var segX = firstSegmentX
        var segIdx = 0
        for (value in minValue..maxValue) {
            if (segIdx > 0) {
                canvas.drawLine(
                    segX - segmentWidth + thumbRadius,
                    centerY,
                    segX - thumbRadius,
                    centerY,
                    fillPaint
                )
            }

            // Circles between valueLow and valueHigh inclusive are filled with bright text; the
            // rest are outlined with dim text.
            val selected = value <= valueHigh && value >= valueLow
            fillPaint.style = if (selected) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE

            canvas.drawCircle(segX, centerY, thumbRadius, fillPaint)
            drawValue(canvas, value, segX, centerY, if (selected) textPaint else dimTextPaint)

            segX += segmentWidth

            segIdx++
        }
        // showLabel returns Unit, so the elvis branch runs only when no indicator is attached; the
        // label is then drawn here at the touch x, at the top of this view.
        if (touching) {
            indicatorView?.showLabel(touchX, thumbLabel.getText() ?: "") ?: let {
                thumbLabel.draw(canvas, touchX, 0f)
            }
        }
    }

    /**
     * Everything in updateLayout depends on the measured size, so it runs again on each size
     * change.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()
        centerY = height / 2f

        updateLayout()
    }

    /**
     * Returning false while disabled lets the event pass on; otherwise every event is consumed and
     * ends in invalidate, so the rest of the gesture keeps arriving here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false

        touchX = event.x

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Picks the thumb whose value is nearer the touched value, counted in segments.
                if (mode == Mode.LowAndHigh) {
                    val valueAtTouch = valueAt(touchX)
                    val distHigh = abs(valueHigh - valueAtTouch)
                    val distLow = abs(valueLow - valueAtTouch)
                    // On a tie the high thumb moves, unless both thumbs share a value; updateValue
                    // then picks the thumb by the side of the touch.
                    if (distLow < distHigh) {
                        movingLow = true
                    }
                }
                updateValue(touchX)
            }
            MotionEvent.ACTION_MOVE -> {
                updateValue(touchX)
                touching = true
            }
            // The final position is applied before release is reported, and movingLow resets so
            // the next gesture chooses again.
            MotionEvent.ACTION_UP -> {
                updateValue(touchX)
                touching = false
                seekbarChangeListener?.onRelease()
                indicatorView?.hide()
                if (mode == Mode.LowAndHigh) {
                    movingLow = false
                }
            }
            // A cancelled gesture keeps the value from the last ACTION_MOVE and still reports
            // release.
            MotionEvent.ACTION_CANCEL -> {
                touching = false
                seekbarChangeListener?.onRelease()
                indicatorView?.hide()
                movingLow = false
            }
        }
        invalidate()
        return true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Greys only lines and circles; the text paints keep their colours.
        fillPaint.color = if (enabled) accentColor else Color.GRAY
    }
}
