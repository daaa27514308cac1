package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.miberen.mapapp.R

/**
 * A replacement for the `ZoomControls`. This one doesn't disappear, does not allow focus and
 * reacts on long-tap events.
 */
class SMZoomControls(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var zoomInButton: ImageButton? = null
    private var zoomOutButton: ImageButton? = null
    private var zoomLevelView: TextView? = null

    var type: ZoomType = ZoomType.Normal
        set(zt) {
            // Changing the type swaps the whole child layout; the old children are removed first
            // so the new layout is not added next to them.
            if (zt != field) {
                removeAllViews()
                inflateViews(zt)
                field = zt
            }
        }

    var onZoomClickListener: ZoomClickListener? = null

    init {
        attrs?.apply {
            val a = context.obtainStyledAttributes(attrs, R.styleable.SMZoomControls)
            if (a.hasValue(R.styleable.SMZoomControls_zoomType)) {
                val zttxt = a.getString(R.styleable.SMZoomControls_zoomType)
                // Only the exact label "large" selects Large; any other value keeps Normal.
                // Setting type here already inflates the children.
                if (zttxt == ZoomType.Large.label) type = ZoomType.Large
            }
            a.recycle()
        }

        orientation = VERTICAL
        // The controls never take focus themselves.
        isFocusable = false
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Only right padding is applied.
        setPadding(0, 0, resources.getDimensionPixelSize(R.dimen.zoomControlsPadding), 0)

        // the views are already inflated if the type was changed by the attributes
        if (childCount == 0) inflateViews(type)
    }

    private fun layoutFor(zt: ZoomType): Int {
        return if (zt == ZoomType.Large) R.layout.zoomControlsLarge else R.layout.zoomControls
    }

    /**
     * Inflate the zoom controls for three views.
     */
    private fun inflateViews(zt: ZoomType) {
        inflate(context, layoutFor(zt), this)

        // Both layouts must contain the zoomLevel, zoomIn and zoomOut ids, or the listener setup
        // fails.
        zoomLevelView = findViewById<TextView>(R.id.zoomLevel).also { v ->
            v.setOnClickListener { v -> dispatchLevelClick(v) }
        }

        zoomInButton = findViewById<ImageButton>(R.id.zoomIn).also { v ->
            v.setOnClickListener { v -> dispatchZoomInClick(v) }
            v.setOnLongClickListener { v -> dispatchZoomInLongClick(v) }
        }

        zoomOutButton = findViewById<ImageButton>(R.id.zoomOut).also { v ->
            v.setOnClickListener { v -> dispatchZoomOutClick(v) }
            v.setOnLongClickListener { v -> dispatchZoomOutLongClick(v) }
        }
    }

    private fun dispatchLevelClick(v: View) {
        onZoomClickListener?.onZoomLevelClick()
    }

    private fun dispatchZoomInClick(v: View) {
        onZoomClickListener?.onZoomInClick()
    }

    private fun dispatchZoomInLongClick(v: View): Boolean {
        // Without a listener the long press is not consumed and the button treats the press as a
        // normal click. Both buttons call the same onZoomLongClick, so the listener cannot tell
        // which one was held.
        return onZoomClickListener?.onZoomLongClick() ?: false
    }

    private fun dispatchZoomOutClick(v: View) {
        onZoomClickListener?.onZoomOutClick()
    }

    private fun dispatchZoomOutLongClick(v: View): Boolean {
        return onZoomClickListener?.onZoomLongClick() ?: false
    }

    /**
     * Focus is reported only for the two buttons; the zoom level view is not counted.
     */
    override fun hasFocus(): Boolean {
        return zoomInButton?.hasFocus() == true || zoomOutButton?.hasFocus() == true
    }

    /**
     * Consumes every touch that reaches the layout itself, so taps between the buttons do not
     * reach the views behind it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    fun setIsZoomInEnabled(enabled: Boolean) {
        zoomInButton?.isEnabled = enabled
    }

    fun setIsZoomOutEnabled(enabled: Boolean) {
        zoomOutButton?.isEnabled = enabled
    }

    /**
     * Set the passed in `zoomLevel` into the textView (for usability).
     *
     * @param zoomLevel The zoom level.
     */
    fun setZoomLevel(zoomLevel: Int) {
        zoomLevelView?.text = zoomLevel.toString()
    }

    /**
     * The type of the zoom buttons.
     */
    enum class ZoomType(val label: String) {
        Normal("normal"),
        Large("large")
    }

    /**
     * Implementation support for a listener that handles
     * click events.
     */
    interface ZoomClickListener {
        /**
         * Handle a 'zoom in' click.
         */
        fun onZoomInClick()

        /**
         * Handle a long click on a zoom button.
         */
        fun onZoomLongClick(): Boolean

        /**
         * Handle a 'zoom out' click.
         */
        fun onZoomOutClick()

        /**
         * Handle a click on the zoom level number.
         */
        fun onZoomLevelClick()
    }
}
