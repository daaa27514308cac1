/*
 * Presents a list of checkable strings and, on confirm, reports the checked entries as an int
 * array together with an action code. The arguments supply the strings, optional per-item return
 * values, initial check states, title and button text. onCreateDialog validates them and keeps the
 * action and return values in fields that onPositiveClicked reads later. Results go to the target
 * fragment when it implements PermissionResultListener, otherwise to the activity if it does.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

class MultiChoiceDialog : DialogFragment() {

    private var action: Int = 0

    private var returnValues: IntArray? = null

    private fun onItemClicked(di: DialogInterface, pos: Int, checked: Boolean) {
    }

    private fun onPositiveClicked(di: DialogInterface, whichBtn: Int) {
        val adialog = di as AlertDialog
        val checkedItems = adialog.listView.checkedItemPositions

        val selected = ArrayList<Int>()
        for (i in 0 until checkedItems.size()) {
            if (checkedItems.valueAt(i)) {
                selected.add(checkedItems.keyAt(i))
            }
        }
        // Each checked position maps to its return value when one is given, else to the position
        // itself: with items a, b, c, return values 10, 20, 30 and a and c checked, values is [10,
        // 30]; without return values it is [0, 2].
        val values = IntArray(selected.size) { index ->
            returnValues?.get(selected[index]) ?: selected[index]
        }

        (targetFragment as? PermissionResultListener)
            ?.also { it.onPermissionResult(action, values) }
            ?: (activity as? PermissionResultListener)?.also { it.onPermissionResult(action, values) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = arguments ?: throw IllegalStateException("No arguments set!")
        if (!arguments.containsKey("slct.arr")) {
            throw IllegalStateException("No selectables given!")
        }

        action = arguments.getInt("action")

        val builder = AlertDialog.Builder(activity)

        if (arguments.containsKey("title")) {
            builder.setTitle(arguments.getString("title"))
        }

        val selectables = arguments.getStringArray("slct.arr")

        if (arguments.containsKey("slct.retvals.arr")) {
            val retValArr = arguments.getIntArray("slct.retvals.arr")
            // The return-value array must match the strings one to one, since checked positions
            // index into it; a null or differently sized array throws.
            if (retValArr != null && retValArr.size == selectables!!.size) {
                returnValues = retValArr
            } else {
                throw IllegalArgumentException("return values not valid!")
            }
        }

        val checkedItems: BooleanArray
        val slctCount: Int = selectables!!.size
        checkedItems = BooleanArray(slctCount)

        val hasInstanceState = arguments.containsKey("slct.states.arr")
        if (hasInstanceState) {
            val slctStates = arguments.getBooleanArray("slct.states.arr")
            // Only the overlap is copied, so extra states are ignored and items past the end of a
            // shorter array stay unchecked; without the key every item starts checked.
            val min = kotlin.math.min(slctCount, slctStates!!.size)
            for (i in 0 until min) {
                checkedItems[i] = slctStates[i]
            }
        } else {
            for (i in 0 until slctCount) {
                checkedItems[i] = true
            }
        }

        builder.setMultiChoiceItems(selectables, checkedItems) { di, pos, checked ->
            onItemClicked(di, pos, checked)
        }

        val okBtnString = if (arguments.containsKey("bt.pos.txt")) {
            arguments.getString("bt.pos.txt")
        } else
            getString(R.string.accept)

        builder.setPositiveButton(okBtnString) { di, which ->
            onPositiveClicked(di, which)
        }

        builder.setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }

    companion object {

        fun contains(slct: IntArray?, value: Int): Boolean {
            // A null array counts as not containing the value.
            return slct?.any { it == value } ?: false
        }
    }
}
