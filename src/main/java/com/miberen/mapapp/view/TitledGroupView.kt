/*
 * Stacks a header inflated from titled_group_title above a content wrapper whose stub is filled
 * with the contentLayout attribute's layout. Attributes are first read into fields, then applied
 * once the header is inflated. A header click, wired only when collapsible, calls toggleExpanded.
 * That animates the inner content out or in, switches the arrow's checked state and flips
 * expanded.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.geo.AppLog
import com.miberen.mapapp.R

/**
 * Group widget with title that can be expanded/collapsed.
 */
class TitledGroupView(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    /**
     * A separate flag because a colour int of 0 (transparent) is still a valid choice; set only
     * through setTitleBGColor from the XML attribute.
     */
    private var hasTitleBGColor = false
    private var titleBGColor: Int = 0

    /**
     * Starts true; toggleExpanded flips it even when there is no content view to animate.
     */
    private var expanded = true

    /**
     * -1 means no content layout; the stub is then left uninflated and contentView stays null.
     */
    private var contentLayoutRes = -1

    private var collapsible = true

    private val arrowIcon: ImageView
    /**
     * The view inflated from the stub, not the wrapper added to this layout; a local val in init
     * shadows this name.
     */
    private var contentView: View? = null

    init {
        orientation = LinearLayout.VERTICAL

        var titleLabel: String? = null
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.TitledGroupView)
            if (a.hasValue(R.styleable.TitledGroupView_title)) titleLabel =
                a.getString(R.styleable.TitledGroupView_title)
            if (a.hasValue(R.styleable.TitledGroupView_contentLayout)) contentLayoutRes =
                a.getResourceId(R.styleable.TitledGroupView_contentLayout, -1)
            if (a.hasValue(R.styleable.TitledGroupView_collapsible)) collapsible =
                a.getBoolean(R.styleable.TitledGroupView_collapsible, true)
            if (a.hasValue(R.styleable.TitledGroupView_titleBackgroundColor)) setTitleBGColor(
                a.getColor(
                    R.styleable.TitledGroupView_titleBackgroundColor,
                    0
                )
            )
            a.recycle()
        }

        val inflater = LayoutInflater.from(ctx)
        // Inflating with attachToRoot false gives the header this group's layout params; addView
        // attaches it below.
        val headerView = inflater.inflate(R.layout.titled_group_title, this, false)
        val headerLayout: ViewGroup = headerView.findViewById(R.id.title_container)
        if (hasTitleBGColor) {
            headerLayout.setBackgroundColor(titleBGColor)
        }
        val titleTextView: TextView = headerView.findViewById(R.id.tv_title)
        if (titleLabel != null) titleTextView.text = titleLabel
        if (collapsible) {
            headerLayout.setOnClickListener { toggleExpanded() }
        }
        arrowIcon = headerView.findViewById(R.id.iv_expandcollapse)
        addView(headerView)

        val contentView = inflater.inflate(R.layout.titled_group_content, this, false)
        if (contentLayoutRes != -1) {
            val contentStub: ViewStub = contentView.findViewById(R.id.content_stub)
            contentStub.layoutResource = contentLayoutRes
            this.contentView = contentStub.inflate()
        }
        addView(contentView)
    }

    private fun collapse(context: Context) {
        val content = contentView ?: return
        // Content that isn't on screen can't show the animation, so it is hidden at once.
        if (!content.isShown) {
            content.visibility = View.GONE
            return
        }

        // The checked state marks the arrow as collapsed; expand clears it.
        arrowIcon.setImageState(intArrayOf(android.R.attr.state_checked), true)
        val anim = AnimationUtils.loadAnimation(context, R.anim.collapse)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            // GONE is set only at the end, so the content stays visible while the animation plays.
            override fun onAnimationEnd(animation: Animation) {
                content.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        content.startAnimation(anim)
    }

    private fun expand(context: Context) {
        val content = contentView ?: return
        arrowIcon.setImageState(intArrayOf(-android.R.attr.state_checked), true)
        content.startAnimation(
            AnimationUtils.loadAnimation(
                context,
                R.anim.expand
            )
        )

        // Set right after starting the animation, so the content is visible while it expands.
        content.visibility = View.VISIBLE
    }

    private fun toggleExpanded() {
        val context = this.context
        if (expanded) {
            collapse(context)
        } else {
            expand(context)
        }
        expanded = !expanded

        // Asks for a fresh layout pass after the state change.
        this.requestLayout()
        AppLog.debugLog("toggleExpandedState() $expanded")
    }

    private fun setTitleBGColor(bgColor: Int) {
        hasTitleBGColor = true
        titleBGColor = bgColor
    }
}
