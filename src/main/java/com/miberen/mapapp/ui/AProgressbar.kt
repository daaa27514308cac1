/*
 * Draws a horizontal bar either as a filled rectangle sized by progress over max, or, in
 * indeterminate mode, as a row of repeated stripe tiles that scroll sideways. The init block reads
 * styled attributes; onSizeChanged then records the size and builds the stripe path, which onDraw
 * reuses through drawStripes. A looping ValueAnimator writes animationValue and invalidates on
 * each frame, while setIndeterminate, setVisibility and onDetachedFromWindow start or cancel it.
 * Both drawing modes share a single Paint.
 */
package com.miberen.mapapp.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.miberen.mapapp.R
import kotlin.math.ceil

/**
 * A more flexible progressbar
 *
 * @param ctx The context
 * @param attrs The attributes. See [R.styleable.AProgressbar] for supported styled attributes.
 * @param defStyle The default style.
 *
 */
class AProgressbar @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(ctx, attrs, defStyle) {

    private var width: Float = 0f
    private var height: Float = 0f
    private var animationValue: Float = 0f

    private var animator: ValueAnimator? = null

    private val paint = Paint()
    private var progressColor = Color.parseColor("#ff3297e9")
    private var backgroundColor = Color.WHITE

    /**
     * The animator runs from 0 to this value, and scrollStep divides one tile width by it, so each
     * loop moves the stripes by exactly one tile and the restart looks seamless.
     */
    private val cycleLength = 12f

    private val path = Path()
    private val rect = RectF()
    private var stripeWidth = 0f
    private var gapWidth = 0f

    var max: Long = 0
        set(value) {
            field = value
            invalidate()
        }
    var progress: Long = 0
        set(value) {
            field = value
            invalidate()
        }
    private var indeterminate: Boolean = false
    private var slanted: Boolean = false

    private var scrollStep = 0f

    /**
     * Builds one stripe tile at the origin, so it needs the height from onSizeChanged. When
     * slanted, the top edge spans stripeWidth to 2*stripeWidth while the bottom spans 0 to
     * stripeWidth, which makes a parallelogram leaning right.
     */
    private fun buildPath() {
        path.reset()
        if (slanted) {
            path.moveTo(stripeWidth, 0f)
            path.lineTo(stripeWidth * 2, 0f)
        } else {
            path.moveTo(0f, 0f)
            path.lineTo(stripeWidth, 0f)
        }
        path.lineTo(stripeWidth, height)
        path.lineTo(0f, height)
        path.close()
    }

    /**
     * Create and init the animator
     */
    private fun initAnimator() {
        // Created only once; later calls reuse the same animator.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, cycleLength)
            animator?.also {
                it.repeatCount = ValueAnimator.INFINITE
                it.interpolator = LinearInterpolator()
                it.duration = 300
                it.addUpdateListener { animation ->
                    animationValue = animation.animatedValue as Float
                    invalidate()
                }
            }
        }
    }

    /**
     * Draw the stripes.
     */
    private fun drawStripes(c: Canvas) {
        // Here the background fill comes from drawStripes; onDraw does not fill it in this mode.
        c.drawColor(backgroundColor)

        c.save()

        // Example: a stripe of 8 and a gap of 4 give a tile of 12, so scrollStep is 1 and the
        // offset runs 0 to 12 px. A width of 100 needs ceil(100/12) = 9 tiles.
        val overallTileLength = stripeWidth + gapWidth
        val requiredTileCount = ceil(width / overallTileLength).toInt()
        val translationValue: Float = scrollStep * animationValue
        c.translate(translationValue, 0f)
        // Starts one tile to the left, and the loop draws an extra tile at idx -1, so the area
        // uncovered by the rightward offset is still striped.
        c.translate(-(stripeWidth + gapWidth), 0f)
        for (idx in -1 until requiredTileCount) {
            c.drawPath(path, paint)
            c.translate(stripeWidth + gapWidth, 0f)
        }
        c.restore()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        if (!indeterminate) {
            canvas.drawColor(backgroundColor)
            // Example: a progress of 30 with a max of 100 and a width of 200 gives a bar 60 px
            // wide.
            val progressWidth = progress.toFloat() / max * width
            rect.set(0f, 0f, progressWidth, height)
            canvas.drawRect(rect, paint)
        } else {
            drawStripes(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        width = w.toFloat()
        height = h.toFloat()

        buildPath()
    }

    /**
     * Only stores the color that onDraw fills with; the view's own background is left unchanged.
     */
    override fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    fun setIndeterminate(value: Boolean) {
        // The animator is created before the when block so that it exists to be started.
        if (value) initAnimator()
        when {
            // A hidden view does not start the animator; setVisibility(VISIBLE) starts it later.
            value -> if (visibility == View.VISIBLE) animator?.start()
            else -> animator?.cancel()
        }
        indeterminate = value
    }

    fun setProgressbarColor(color: Int) {
        progressColor = color
        paint.color = color
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        when (visibility) {
            View.GONE, View.INVISIBLE -> animator?.cancel()
            // Restarts only when the view is indeterminate and an animator has already been
            // created.
            View.VISIBLE -> if (indeterminate && animator != null) animator?.start()
        }
    }

    init {
        stripeWidth = resources.getDimension(R.dimen.defaultStripeWidth)
        // The gap also defaults to the stripe width dimension.
        gapWidth = resources.getDimension(R.dimen.defaultStripeWidth)

        attrs?.also {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.AProgressbar)
            if (typedArray.hasValue(R.styleable.AProgressbar_backgroundColor)) {
                backgroundColor =
                    typedArray.getColor(R.styleable.AProgressbar_backgroundColor, backgroundColor)
            }
            if (typedArray.hasValue(R.styleable.AProgressbar_progressColor)) {
                progressColor =
                    typedArray.getColor(R.styleable.AProgressbar_progressColor, progressColor)
            }
            if (typedArray.hasValue(R.styleable.AProgressbar_max)) {
                max = typedArray.getInt(R.styleable.AProgressbar_max, 100).toLong()
            }
            if (typedArray.hasValue(R.styleable.AProgressbar_progress)) {
                progress = typedArray.getInteger(R.styleable.AProgressbar_progress, 0).toLong()
            }
            if (typedArray.hasValue(R.styleable.AProgressbar_indeterminate)) {
                indeterminate = typedArray.getBoolean(R.styleable.AProgressbar_indeterminate, false)
                // The animator is created here but not started; setIndeterminate or setVisibility
                // starts it.
                if (indeterminate) initAnimator()
            }
            if (typedArray.hasValue(R.styleable.AProgressbar_slanted)) {
                slanted = typedArray.getBoolean(R.styleable.AProgressbar_slanted, true)
            }
            if (typedArray.hasValue(R.styleable.AProgressbar_stripeWidth)) {
                stripeWidth = typedArray.getDimension(R.styleable.AProgressbar_stripeWidth, stripeWidth)
            }
            if (typedArray.hasValue(R.styleable.AProgressbar_gapWidth)) {
                gapWidth = typedArray.getDimension(R.styleable.AProgressbar_gapWidth, gapWidth)
            }
            typedArray.recycle()
        }

        // Computed after the attributes are read, so custom stripe and gap widths feed into the
        // step.
        scrollStep = (stripeWidth + gapWidth) / cycleLength

        paint.color = progressColor
        paint.style = Paint.Style.FILL
    }
}
