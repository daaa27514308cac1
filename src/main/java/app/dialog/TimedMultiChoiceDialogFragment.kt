/*
 * Shows a list of labelled check boxes and reports the checked positions, or caller-supplied
 * values mapped from them, to a PermissionResultListener. Everything is configured from the
 * arguments in onCreateView, which throws when the arguments or the labels are missing. In timed
 * mode a TimerHandler ticks once a second, counts timerTime down and refreshes the hint, and at
 * zero delivers the selection and dismisses as the positive button does. The negative button and
 * onDestroy only stop the timer, so they send no result.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import java.lang.ref.WeakReference

/**
 * Universal Multi-Choice Dialog.
 *
 * If started timed, this 'Dialog' has a time limit. After this time is over the dialog returns
 * the selected items and closes automatically.
 */
class TimedMultiChoiceDialogFragment : DialogFragment() {

    private var action = 0
    private var returnValues: IntArray? = null

    private lateinit var listView: ListView
    private lateinit var autoCloseHintView: TextView

    /**
     * Remaining seconds before auto-close; defaults to 10, can be overridden via "startTime", and
     * is decremented by TimerHandler.
     */
    private var timerTime = 10
    private var timerHandler: TimerHandler? = null
    private var timed = false
    private var autoCloseTextResId = R.string.auto_close_countdown

    /**
     * Get the auto-close hint text.
     *
     * @return The text to be set to the 'autoCloseHintView'
     */
    private fun formatAutoCloseText(): String {
        // timerTime is passed as the format argument of the hint string resource.
        return getString(autoCloseTextResId, timerTime)
    }

    /**
     * Get the result from the internal list an pass it to either the target fragments
     * 'onPermissionResult' function or the parent activities.
     */
    private fun returnSelectedItems() {
        // checkedItemPositions can keep entries whose value is false after a row is unchecked, so
        // only true values count. Example: {0=true, 2=false, 3=true} gives [0, 3]; with return
        // values [5, 6, 7, 8] the output is [5, 8].
        val slctdKeys = listView.checkedItemPositions
        val slctd = ArrayList<Int>()
        var idx = 0
        val size = slctdKeys.size()
        while (idx < size) {
            if (slctdKeys.valueAt(idx)) {
                slctd.add(slctdKeys.keyAt(idx))
            }
            idx++

        }
        val outArr = IntArray(slctd.size)
        idx = 0
        // Each output slot maps the position at the same index; without return values the
        // positions themselves are returned.
        for (i in slctd) {
            if (returnValues == null) {
                outArr[idx] = slctd[idx++]
            } else {
                outArr[idx] = returnValues!![slctd[idx]]
                idx++
            }
        }

        // The target fragment is preferred; the activity gets the result only when the target is
        // missing or not a listener, and if neither is one the result is dropped.
        val ft = targetFragment
        if (ft != null && ft is PermissionResultListener) {
            ft.onPermissionResult(action, outArr)
            return
        } else if (activity is PermissionResultListener) {
            (activity as PermissionResultListener).onPermissionResult(action, outArr)
        }

    }

    private fun stopTimer() {
        // Pausing makes an already dispatched tick return early, and removing messages drops the
        // pending one.
        timerHandler?.let {
            it.setPaused(true)
            it.removeMessages(0)
        }
    }

    internal fun getTimerTime(): Int {
        return timerTime
    }

    internal fun setTimerTime(timerTime: Int) {
        this.timerTime = timerTime
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Missing arguments or labels throw here, so the dialog never shows an empty list.
        val args = arguments ?: throw IllegalStateException("No arguments set!")
        if (!args.containsKey(ARG_SLCT_ARR)) {
            throw IllegalStateException("No selectables given!")
        }

        timed = args.getBoolean("timed", false)

        if (args.containsKey("startTime")) {
            this.timerTime = args.getInt("startTime", timerTime)
        }

        if (args.containsKey("autoCloseResId")) {
            autoCloseTextResId = args.getInt("autoCloseResId")
        }

        this.action = args.getInt("action")

        val view = inflater.inflate(R.layout.dlg_timed_multi_choice, container, false)

        if (args.containsKey("title")) {
            view.findViewById<TextView>(R.id.tv_title).text = args.getString("title")
        }

        listView = view.findViewById(R.id.list)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        autoCloseHintView = view.findViewById(R.id.tv_autoclose)
        if (timed) {
            autoCloseHintView.text = formatAutoCloseText()
        } else {
            autoCloseHintView.visibility = View.GONE
        }

        val strArr = args.getStringArray(ARG_SLCT_ARR)!!
        // Return values must match the labels one to one, since returnSelectedItems indexes them
        // by position.
        if (args.containsKey(ARG_SLCT_RETVALS_ARR)) {
            val vals = args.getIntArray(ARG_SLCT_RETVALS_ARR)
            if (vals == null || vals.size != strArr.size) {
                throw IllegalArgumentException("return values not valid!")
            }
            returnValues = vals
        }
        val ctx = requireContext()
        listView.adapter = ChoiceAdapter(ctx, strArr)
        if (args.containsKey(ARG_SLCT_STATES_ARR)) {
            val stateArr = args.getBooleanArray(ARG_SLCT_STATES_ARR)!!
            // A shorter states array leaves the remaining rows unchecked; extra states are
            // ignored.
            val count = Math.min(strArr.size, stateArr.size)
            for (i in 0 until count) {
                listView.setItemChecked(i, stateArr[i])
            }
        } else { // if no selections are given then use ALL!
            for (i in strArr.indices) {
                listView.setItemChecked(i, true)
            }
        }

        // Runs after the states are applied, so the first row ends up checked whatever the states
        // array says.
        listView.setItemChecked(0, true)

        val btPos = view.findViewById<Button>(R.id.bt_pos)
        btPos.text = if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(R.string.positive_button)
        btPos.setOnClickListener { onPositiveClick(it) }
        view.findViewById<Button>(R.id.bt_neg).setOnClickListener { onNegativeClick(it) }

        if (timed) {
            timerHandler = TimerHandler(this)
            // The first tick comes one second later; starting from 10 the hint reads 10, then 9,
            // and the result is sent on the tenth tick, about ten seconds in.
            timerHandler!!.sendEmptyMessageDelayed(0, 1000)
        }

        return view
    }

    private fun onPositiveClick(v: View?) {
        stopTimer()
        returnSelectedItems()
        dismiss()
    }

    private fun onNegativeClick(v: View?) {
        stopTimer()
        dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
    }

    private class TimerHandler internal constructor(dlg: TimedMultiChoiceDialogFragment) : Handler() {
        /**
         * A weak reference keeps a queued message from holding a destroyed dialog; once the dialog
         * is collected the countdown simply stops.
         */
        private val dialogRef: WeakReference<TimedMultiChoiceDialogFragment>
        private var paused = false

        init {
            dialogRef = WeakReference(dlg)
        }

        internal fun setPaused(paused: Boolean) {
            this.paused = paused
        }

        override fun handleMessage(msg: Message) {
            if (paused) {
                return
            }

            val dlg = dialogRef.get() ?: return

            dlg.setTimerTime(dlg.getTimerTime() - 1)
            // Removing pending messages stops any further tick after the dialog closes.
            if (dlg.getTimerTime() <= 0) {
                this.removeMessages(0)
                dlg.returnSelectedItems()
                dlg.dismiss()
            } else {
                dlg.autoCloseHintView.text = dlg.formatAutoCloseText()
                this.sendEmptyMessageDelayed(0, 1000)
            }
        }
    }

    /**
     * Adapter to use a listview in multiple selection mode.
     */
    private class ChoiceAdapter(ctx: Context, items: Array<String>) : ArrayAdapter<String>(ctx, -1, items) {

        /**
         * getView inflates its own row layout, so the list rows do not rely on ArrayAdapter's view
         * resource; each row keeps its CheckBox in a ViewHolder stored in the view tag for reuse.
         */
        private val inflater = LayoutInflater.from(ctx)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val vh: ViewHolder
            if (convertView == null) {
                view = inflater.inflate(R.layout.multi_choice_item, parent, false)
                vh = ViewHolder()
                vh.checkBox = view.findViewById<View>(android.R.id.text1) as CheckBox
                view.tag = vh
            } else {
                vh = convertView.tag as ViewHolder
                view = convertView
            }

            val txt = getItem(position)
            if (txt != null) {
                vh.checkBox.text = txt
            }

            return view
        }

        private class ViewHolder {
            lateinit var checkBox: CheckBox
        }
    }

    companion object {
        const val ARG_SLCT_ARR = "slct.arr"
        const val ARG_SLCT_RETVALS_ARR = "slct.retvals.arr"
        const val ARG_SLCT_STATES_ARR = "slct.states.arr"
    }
}
