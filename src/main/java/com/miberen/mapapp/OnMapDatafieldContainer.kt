/*
 * Lays out equally weighted datafield item views in a row in portrait or a column in landscape,
 * with the count chosen by computeLayout, and hands them to a TrackingFieldManager built from the
 * FieldConfig that matches the service mode. attach has to run first: it sets the activity and
 * controller that clicks and updates rely on, binds the service and starts a main-thread loop that
 * refreshes values every second. The loop stops when pauseUpdates runs, the view is set to GONE,
 * or the hide menu item is picked. startPositioning and stopPositioning animate the container and
 * keep the shown flag apart from real visibility.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.ViewCompat
import app.dialog.MultiChoiceDialog
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.ViewAnimations

/**
 * Container for the on-map datafield views.
 * [childCount] defines how many views to add. The orientation will be set by a value from the resources.
 */
class OnMapDatafieldContainer(context: Context, attr: AttributeSet) : LinearLayout(context, attr), View.OnClickListener {

    /**
     * Set once in init from computeLayout; it is both the number of inflated items and the
     * weightSum.
     */
    private val childCount: Int

    /**
     * Set from outside; used for the show and hide animations of this view.
     */
    internal var positionInfo: ViewAnimations.Direction? = null

    /**
     * Stays null until attach; onClick and showSelectionDialog dereference it with !!, so they
     * need attach to have run.
     */
    private var activity: AppCompatActivity? = null

    private val views = ArrayList<View>()

    var datafieldController: TrackingFieldManager? = null
        private set

    /**
     * Last mode passed to attach, compared there so the config is only replaced when the mode
     * changes.
     */
    private var mode: ServiceStateMapper.ServiceMode = ServiceStateMapper.ServiceMode.Undefined

    /**
     * Flag to store whether this should be shown or not - independent of 'GONE', so it can be set while the view is hidden anyways.
     */
    var shown: Boolean = false
        private set

    /**
     * Holds the clicked item's type so the popup listener, which runs later, acts on that item.
     */
    private var selectedIndex = 0

    // refreshes the datafield values once per second while message 1 is pending
    private val updateHandler = object : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            // Parsed as (what and 1) == 1; only message 1 is sent here, and each run posts the
            // next one a second later, so the loop runs until message 1 is removed.
            if (msg.what and 1 == 1) {
                datafieldController?.refreshValues()
                sendEmptyMessageDelayed(1, 1000)
            }
        }
    }

    init {
        val isLandscape = resources.getBoolean(R.bool.is_landscape)
        orientation = if (isLandscape) VERTICAL else HORIZONTAL

        // Each child gets weight 1 against a weightSum equal to the count, so a portrait phone
        // with 3 items gives each a third of the width.
        val layoutSpec = computeLayout(context)
        childCount = layoutSpec.count
        weightSum = childCount.toFloat()

        val margin = resources.getDimensionPixelOffset(R.dimen.datafield_item_margin)

        for (i in 0 until childCount) {
            // Inflated with no parent, so the item gets its size and margins from the params built
            // below.
            val v = View.inflate(context, R.layout.datafield_item, null)
            v.id = ViewCompat.generateViewId()
            // The first item gets no leading margin, so margins only fall between items; the 0
            // size along the stacking axis lets the weight decide it.
            val params = if (isLandscape) {
                LayoutParams(LayoutParams.MATCH_PARENT, 0).apply {
                    leftMargin = 0
                    rightMargin = margin
                    topMargin = if (i == 0) 0 else margin
                    bottomMargin = 0
                }
            } else {
                LayoutParams(0, LayoutParams.MATCH_PARENT).apply {
                    leftMargin = if (i == 0) 0 else margin
                    rightMargin = 0
                    topMargin = 0
                    bottomMargin = margin
                }
            }
            params.weight = 1f
            addView(v, params)
            views += v
        }
    }

    /**
     * Goto, Route and LocateMe get their own configs; Undefined and any other mode fall back to
     * RouteFieldConfig, and all of them share the same views list.
     */
    private fun createFieldConfig(mode: ServiceStateMapper.ServiceMode): FieldConfig {
        return when (mode) {
            ServiceStateMapper.ServiceMode.Goto -> FieldConfig.GoToFieldConfig(context, views)
            ServiceStateMapper.ServiceMode.Route -> FieldConfig.RouteTargetFieldConfig(context, views)
            ServiceStateMapper.ServiceMode.LocateMe -> FieldConfig.MyLocationFieldConfig(context, views)
            else -> FieldConfig.RouteFieldConfig(context, views)
        }
    }

    /**
     * The first call creates the manager; later calls reuse it and only apply a new config if the
     * mode differs. Every call rebinds the service and restarts the refresh loop.
     */
    fun attach(activity: AppCompatActivity, service: TrackingService.TrackingBinder, mode: ServiceStateMapper.ServiceMode) {
        this.activity = activity
        if (datafieldController == null) {
            datafieldController = createFieldConfig(mode).let { config ->
                TrackingFieldManager(context, activity.layoutInflater, config, this)
            }
        } else if (this.mode != mode) {
            datafieldController?.applyConfig(createFieldConfig(mode))
        }
        this.mode = mode
        datafieldController?.setTrackingService(service)
        requestUpdate()
    }

    fun requestUpdate() {
        // Clearing the pending message first keeps repeated calls from starting a second chain,
        // which would refresh twice per second.
        updateHandler.removeMessages(1)
        updateHandler.sendEmptyMessage(1)
    }

    fun pauseUpdates() {
        updateHandler.removeMessages(1)
        datafieldController?.saveFieldList()
    }

    fun startPositioning() {
        // With a direction set it slides in from that side, otherwise it uses the generic show
        // animation; shown is set at once, not when the animation ends.
        positionInfo?.also {
            ViewAnimations.slideIn(context, this, it)
        } ?: run {
            ViewAnimations.showWithAnimation(context, this)
        }

        shown = true
    }

    fun isShownAndVisible() = visibility == VISIBLE && shown

    fun stopPositioning() {
        positionInfo?.also {
            ViewAnimations.slideOut(context, this, it)
        } ?: run {
            ViewAnimations.fadeOut(context, this)
        }
        shown = false
    }

    /**
     * Only GONE stops the refresh loop, and INVISIBLE does not; setting VISIBLE again does not
     * restart it, so requestUpdate has to be called.
     */
    override fun setVisibility(visibility: Int) {
        if (visibility == View.GONE) {
            updateHandler.removeMessages(1)
        }
        super.setVisibility(visibility)
    }

    override fun onClick(v: View) {
        // Assumes the clicked view sits inside an item view; the controller resolves that parent
        // to its field type.
        val vParent = v.parent as View

        selectedIndex = datafieldController!!.getTypeOfView(vParent)

        // Ids 1 to 5 select the actions below. Items share order 0, so they appear in the order
        // added: 1, optional 2, 4, 3, 5.
        PopupMenu(context, v).apply {
            setOnMenuItemClickListener { item: MenuItem? ->
                when (item!!.itemId) {
                    1 -> {
                        ActionGroupDialogs.showActionDialog(activity!!, datafieldController!!, selectedIndex, 2310)
                        true
                    }
                    2 -> {
                        datafieldController!!.runServiceAction(selectedIndex)
                        true
                    }
                    // Reload stops the loop, reloads the fields, then sends an immediate message
                    // so refreshing resumes at once.
                    3 -> {
                        dismiss()
                        updateHandler.removeMessages(1)
                        datafieldController!!.reloadFields()
                        updateHandler.sendEmptyMessage(1)
                        true
                    }
                    4 -> {
                        showSelectionDialog()
                        true
                    }
                    5 -> {
                        // Hide stops refreshing before the container animates out and shown
                        // becomes false.
                        updateHandler.removeMessages(1)
                        stopPositioning()
                        true
                    }
                    else -> {
                        false
                    }
                }
            }

            menu.add(0, 1, 0, StringFormatter.getStringWithSuffix(context, R.string.select_datafield, "…"))
            // The == true treats a null controller as not special; reset value is only offered for
            // special types.
            if (datafieldController?.isSpecialType(selectedIndex) == true) {
                menu.add(0, 2, 0, R.string.reset_value)
            }
            menu.add(0, 4, 0, R.string.reset_values)
            menu.add(0, 3, 0, R.string.reload_fields)
            menu.add(0, 5, 0, R.string.hide)

            show()
        }

    }

    /**
     * Collects every field type that isSpecialType accepts, with its label, in matching order, and
     * passes both to a MultiChoiceDialog with action 4.
     */
    private fun showSelectionDialog() {
        val allFieldTypes = datafieldController!!.allFieldTypes
        val specialTypes = mutableListOf<Int>()
        val specialTitles = mutableListOf<String>()

        for (allFieldType in allFieldTypes) {
            val fieldType = allFieldType.toInt()
            if (datafieldController!!.isSpecialType(fieldType)) {
                specialTypes += fieldType
                specialTitles += TrackingFieldManager.getFieldLabel(context, fieldType)
            }
        }

        val size = specialTypes.size
        // Copied into a primitive array for putIntArray; index i of retVals is the type shown as
        // titles[i].
        val retVals = IntArray(size)
        specialTypes.indices.forEach {
            retVals[it] = specialTypes[it]
        }

        val titles = specialTitles.toTypedArray()

        val maDialog = MultiChoiceDialog()
        val bundle = Bundle()
        bundle.putString("title", activity!!.getString(R.string.reset_values_title))
        bundle.putString("bt.pos.txt", activity!!.getString(R.string.reset_values_title))
        bundle.putStringArray("slct.arr", titles)
        bundle.putIntArray("slct.retvals.arr", retVals)
        bundle.putInt("action", 4)
        maDialog.arguments = bundle
        DialogHelper.showInActivity(activity, maDialog)
    }

    class LayoutSpec {
        var isLandscape = false
        var count = 0
        var width = 0
    }

    companion object {

        /**
         * The result is truncated by toInt. Landscape tablet, window width 1920: 1920/6 = 320,
         * count 6. Portrait phone, width 1080: 1080/4 = 270, times 0.75 gives 202, count 3.
         * Portrait tablet, width 1200: 200, then 150, count 4.
         */
        fun computeLayout(ctx: Context): LayoutSpec {
            val res = ctx.resources
            return LayoutSpec().apply {
                isLandscape = res.getBoolean(R.bool.is_landscape)
                val isTablet = res.getBoolean(R.bool.is_tablet)
                val size = DeviceUtils.getWindowSize(ctx)

                if (isLandscape) {
                    width = (size.x / 6f).toInt()
                    count = if (isTablet) 6 else 5

                } else {
                    width = (size.x / if (isTablet) 6f else 4f).toInt()
                    width = (width * 0.75f).toInt()
                    count = if (isTablet) 4 else 3
                }
            }
        }
    }

}
