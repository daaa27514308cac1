/*
 * Base fragment that inflates a layout holding a ListView and an empty-text view, puts the list in
 * multiple-choice mode and keeps a contextual action mode in step with the checked rows. It also
 * loads a banner ad when the app is not licensed. Checked positions are saved under
 * "bkey.checked.pos" in onSaveInstanceState, read back in onActivityCreated and reapplied in
 * onResume, which then calls updateActionMode to reopen the mode. Subclasses supply the mode's
 * callback through getActionModeCallback. A SelectionActionModeCallback clears every check when
 * the mode ends, and enables the listed single-selection actions only while exactly one row is
 * checked.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment

/**
 * Base for fragments that show a "normal" ListView.
 */
abstract class AbstractListFragment protected constructor(
    private val listLayoutId: Int,
    emptyTextResId: Int
) : Fragment(), AdapterView.OnItemClickListener {
    /**
     * Assigned in onCreateView; reading listView or tvEmpty before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listView: ListView
    lateinit var tvEmpty: TextView

    /**
     * Set only for unlicensed installs, and only when the specifics return a helper; while it is
     * null, the banner calls are skipped.
     */
    private var adHelper: AbstractBannerAd? = null

    /**
     * The open contextual mode, or null. updateActionMode, finishActionMode, onDestroyView and the
     * callback's onDestroyActionMode all reset it to null.
     */
    protected var actionMode: ActionMode? = null

    /**
     * If false, the [actionMode] is finished and set to null when the view is destroyed.
     */
    protected val keepActionMode: Boolean = false

    protected val choiceEnabled: Boolean = true

    /**
     * The res id of the (localized) string to be shown, if the list is empty
     */
    protected var emptyTextResId: Int

    /**
     * When false, onResume neither reapplies the saved checks nor finishes an open mode.
     */
    var restoreChecked = true

    /**
     * Keeps the constructor value even after emptyTextResId is changed.
     */
    protected val initialEmptyTextResId: Int

    abstract fun getActionModeCallback(): ActionMode.Callback

    /**
     * Held from onActivityCreated until onResume applies it, then nulled so the checks are
     * restored only once.
     */
    private var checkedPositions: IntArray? = null

    /**
     * Whether the list loads its items by itself; the folder browser switches this off and loads
     * through its queries.
     */
    private var autoLoadEnabled = true

    protected fun setAutoLoadEnabled(enabled: Boolean) {
        autoLoadEnabled = enabled
    }

    /**
     * Ids of the checked rows as the ListView reports them; updateActionMode uses its size as the
     * mode title.
     */
    val checkedItemIds2: LongArray
        get() = listView.checkedItemIds

    init {
        this.emptyTextResId = emptyTextResId
        this.initialEmptyTextResId = emptyTextResId
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The key is absent when nothing was checked at save time, so checkedPositions stays null.
        savedInstanceState?.let {
            if (it.containsKey("bkey.checked.pos")) {
                checkedPositions = it.getIntArray("bkey.checked.pos")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(listLayoutId, container, false)
        listView = v.findViewById(android.R.id.list) as ListView
        listView.setOnItemClickListener(this)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        // the empty view
        tvEmpty = v.findViewById(android.R.id.empty) as TextView
        tvEmpty.setText(emptyTextResId)
        // While the adapter is empty, the ListView shows tvEmpty in its own place.
        listView.emptyView = tvEmpty

        // handle if / when the app should display ads
        activity?.let { act ->
            if (!StorageHelper.isLicensed(act.application)) {
                val ctx = act.applicationContext
                val specifics = MapAppSpecificsLoader.getSpecifics(ctx)
                // The banner loads into R.id.banner_stub only when both the helper and the stub
                // exist in this layout.
                adHelper = specifics.createSyncSettings(ctx)
                adHelper?.let {
                    val vsBanner = v.findViewById<ViewStub>(R.id.banner_stub)
                    vsBanner?.let {
                        adHelper?.loadBanner(act, vsBanner)
                    }
                }
            }
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // With keepActionMode false, the mode is closed together with the view; its callback reads
        // listView, which belongs to that view.
        if (!keepActionMode) {
            actionMode?.let {
                it.finish()
                actionMode = null
            }
        }

        activity?.let { cntxt ->
            adHelper?.let {
                it.hideBanner(cntxt)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Example: saved positions [2, 5] are both checked and then cleared, and the mode opens
        // with title "2". With nothing saved, finishActionMode closes any mode that is still open.
        // An empty saved array checks nothing and leaves the mode as it was.
        if (restoreChecked) {
            checkedPositions?.let {
                val len = it.size
                for (i in 0 until len) {
                    listView.setItemChecked(it[i], true)
                }
                checkedPositions = null

                if (len > 0) {
                    updateActionMode()
                }
            } ?: run { finishActionMode() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The sparse array can hold false entries; only keys whose value is true are stored. For
        // example, {1:true, 3:false, 4:true} saves [1, 4]. With no entries the key is removed, so
        // a later restore finds nothing.
        val spa = listView.checkedItemPositions

        val size = spa.size()

        if (size > 0) {
            val positions = ArrayList<Int>()
            for (i in 0 until size) {
                if (spa.valueAt(i)) {
                    positions.add(spa.keyAt(i))
                }
            }

            outState.putIntArray("bkey.checked.pos", positions.toIntArray())
        } else {
            outState.remove("bkey.checked.pos")
        }

    }

    /**
     * Nulls the field even when no mode was open.
     */
    protected fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    /**
     * Opens the support action mode on the first check, which needs the host to be an
     * AppCompatActivity or the cast throws. It then sets the title to the checked count and
     * invalidates the mode so onPrepareActionMode runs again. When no ids are checked, it finishes
     * the mode and nulls the field.
     */
    protected open fun updateActionMode() {
        val ids = checkedItemIds2
        if (ids.isNotEmpty()) {
            if (actionMode == null) {
                actionMode = (activity as AppCompatActivity).startSupportActionMode(getActionModeCallback())
            }
            actionMode?.let {
                it.title = ids.size.toString()
                it.invalidate()
            }
        } else {
            actionMode?.let {
                it.finish()
                actionMode = null
            }
        }
    }

    /**
     * Declared inner so it can reach the fragment's listView and actionMode.
     */
    abstract inner class SelectionActionModeCallback(
        /**
         * the list of action ids to be enabled/disabled if only a single item is selected.
         */
        protected val singleSelectionActions: List<Int>? = null
    ) : ActionMode.Callback {
        /**
         * Unchecks every row, so a mode the user dismisses leaves no selection behind.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            val count = listView.count
            for (i in 0 until count) {
                listView.setItemChecked(i, false)
            }
            actionMode = null
        }

        /**
         * Returns true, meaning the menu changed, only when singleSelectionActions is given. Ids
         * missing from the menu are skipped. For example, with 1 checked row those actions are
         * enabled; with 3 they are disabled.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return singleSelectionActions?.let {
                val numChecked = listView.checkedItemIds.size
                for (actionId in it) {
                    val item = menu.findItem(actionId) ?: continue
                    item.isEnabled = numChecked == 1
                }
                true
            } ?: false
        }
    }

    companion object {
    }
}
