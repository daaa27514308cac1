package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Shows tutorial steps one by one over the screen: the screen is dimmed except around the step's
 * view, and the step's text is written beside it. A tap goes to the next step; after the last one
 * the listener hears that the tutorial is finished.
 */
class TutorialView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    interface TutorialListener {
        fun onTutorialFinished()
    }

    /**
     * One step: its text and, optionally, the screen rectangle of the view it explains and how
     * that rectangle is marked (1 a rectangle, 3 a circle).
     */
    class Step(val text: String, val rect: RectF? = null, val shape: Int = 0)

    /** The colours of the tutorial. */
    class Style(ctx: Context) {
        val dimColor = Color.argb(200, 0, 0, 0)
        val textColor = Color.WHITE
        val textSize = 18f * ctx.resources.displayMetrics.scaledDensity
        val highlightColor = Color.YELLOW
    }

    private var steps: List<Step> = emptyList()
    private var index = 0
    private var style: Style? = null
    private var listener: TutorialListener? = null

    private val dimPaint = Paint()
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val location = IntArray(2)

    fun start(steps: List<Step>, style: Style, listener: TutorialListener) {
        this.steps = steps
        this.style = style
        this.listener = listener
        index = 0
        dimPaint.color = style.dimColor
        highlightPaint.color = style.highlightColor
        textPaint.color = style.textColor
        textPaint.textSize = style.textSize
        isClickable = true
        invalidate()
    }

    /** The step shown now, null once the tutorial is over. */
    val currentStep: Step? get() = steps.getOrNull(index)

    fun next() {
        if (index >= steps.size) return
        index++
        if (index >= steps.size) {
            listener?.onTutorialFinished()
        }
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            performClick()
            next()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val step = currentStep ?: return
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)
        // The step rectangles are in screen coordinates.
        getLocationOnScreen(location)
        val r = step.rect?.let { RectF(it).apply { offset(-location[0].toFloat(), -location[1].toFloat()) } }
        if (r != null) {
            if (step.shape == 3) {
                canvas.drawCircle(r.centerX(), r.centerY(), Math.max(r.width(), r.height()) / 2f, highlightPaint)
            } else {
                canvas.drawRect(r, highlightPaint)
            }
        }
        val margin = 32f
        val textWidth = (width - 2 * margin).toInt().coerceAtLeast(1)
        @Suppress("DEPRECATION")
        val layout = StaticLayout(step.text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
        // The text goes below the marked view, or above it when the view sits in the lower half.
        val top = if (r == null) (height - layout.height) / 2f
        else if (r.centerY() < height / 2f) r.bottom + margin else r.top - margin - layout.height
        canvas.save()
        canvas.translate(margin, top)
        layout.draw(canvas)
        canvas.restore()
    }
}
