/*
 * Builds a vertical LinearLayout whose first child is an inflated title row. Tapping the row flips
 * expanded, which swaps the icon drawable and then notifies the listener. Title text and
 * background colour are read from XML attributes before inflation, then applied to the inflated
 * views. This class does not show or hide other children itself.
 */
package com.miberen.mapapp.view

import com.miberen.mapapp.R
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * A [LinearLayout] with a clickable title that toggles an expanded state and shows a matching
 * expand/collapse icon.
 *
 */
class ExpandableTitledLinearLayout(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    /**
     * The setter only refreshes the icon, and the listener is called only from toggleExpanded, so
     * assigning this from code does not notify it. Until the first assignment, the icon is
     * whatever the inflated layout specifies.
     */
    var expanded = false
        set(value) {
            field = value
            updateIcon()
        }

    var expandedStateChangedListener: ExpandedStateChangedListener2? = null

    private var titleBgColor = Color.TRANSPARENT
    /**
     * A separate flag is needed because every colour int, transparent included, is a valid value,
     * so the colour alone cannot mark an unset attribute.
     */
    private var hasTitleBgColor = false

    private val expandIcon: ImageView

    init {
        orientation = VERTICAL

        var title: String? = null

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTitledLinearLayout)
            if (a.hasValue(R.styleable.ExpandableTitledLinearLayout_title)) {
                title = a.getString(R.styleable.ExpandableTitledLinearLayout_title)
            }
            if (a.hasValue(R.styleable.ExpandableTitledLinearLayout_titleBgColor)) {
                setTitleBGColor(a.getColor(R.styleable.ExpandableTitledLinearLayout_titleBgColor, Color.TRANSPARENT))
            }
            a.recycle()
        }

        val inflater = LayoutInflater.from(ctx)
        // attachToRoot is false, so the row itself is returned and is added explicitly by addView
        // below.
        val vgLayout = inflater.inflate(R.layout.expandableTitle, this, false)
        val titleView = vgLayout.findViewById<ViewGroup>(R.id.titleContainer)
        if (hasTitleBgColor) {
            titleView.setBackgroundColor(titleBgColor)
        }
        val titleTV = vgLayout.findViewById<TextView>(R.id.titleText)
        if (title != null) {
            titleTV.text = title
        }
        expandIcon = vgLayout.findViewById(R.id.expandCollapseIcon)
        // The listener sits on the container, so the whole title row is the touch target.
        titleView.setOnClickListener {
            toggleExpanded()
        }

        addView(vgLayout)
    }

    private fun toggleExpanded() {
        expanded = !expanded
        // The listener runs after the icon has changed and receives the new state.
        expandedStateChangedListener?.onExpandedStateChanged(expanded)
    }

    private fun updateIcon() {
        expandIcon.setImageDrawable(ContextCompat.getDrawable(context, when(expanded) {
            true -> R.drawable.expandedIcon
            else -> R.drawable.collapsedIcon
        }))
    }

    private fun setTitleBGColor(bgColor: Int) {
        titleBgColor = bgColor
        hasTitleBgColor = true
    }

    interface ExpandedStateChangedListener2 {
        fun onExpandedStateChanged(expanded: Boolean)
    }
}
