/*
 * Shows a five-column grid of map icons from one IconFactory category and reports the picked
 * position to a ResultListener. onCreateDialog reads the request code and category from the
 * arguments and builds the icon list. It passes this dialog to MapIconAdapter as its selection
 * listener, so each selection comes back through onIconSelected.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.R

/**
 * Dialog for picking a map icon.
 */
class MapIconPickerDialog : DialogFragment(), MapIconAdapter.IconSelectListener {

    /**
     * Request code for results: taken from KEY_ACTION, else from targetRequestCode, and left at 0
     * when there are no arguments.
     */
    private var action = 0

    /**
     * The position is the result code and no data is sent. The activity takes precedence over the
     * target fragment, and the dialog closes only when one of them received the result.
     */
    override fun onIconSelected(position: Int) {
        val activity = activity
        if (activity is ItemPickerDialog.ResultListener) {
            activity.onDialogResult(action, position, null)
            dialog?.dismiss()
        } else {
            val targetFrag = targetFragment
            if (targetFrag is ItemPickerDialog.ResultListener) {
                targetFrag.onDialogResult(action, position, null)
                dialog?.dismiss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var iconCat = IconFactory.IconCategory.Waypoint

        arguments?.let {
            if (it.containsKey(KEY_ACTION)) {
                action = it.getInt(KEY_ACTION)
            } else {
                action = targetRequestCode
            }
            if (it.containsKey(KEY_ICON_CATEGORY)) {
                // An id that fromId does not resolve yields null and keeps the Waypoint default.
                IconFactory.IconCategory.fromId(it.getInt(KEY_ICON_CATEGORY))?.let {
                    iconCat = it
                }
            }
        }

        val ctx = requireContext()

        val adb = AlertDialog.Builder(ctx).apply {
            setTitle(R.string.mapicons_select_title)

            val contentView = layoutInflater.inflate(R.layout.dlg_mapicon_picker, null)

            contentView.findViewById<RecyclerView>(R.id.recyclerview).apply {
                layoutManager = GridLayoutManager(ctx, 5)
                val iconFactory = IconFactory(ctx)
                val lst = mutableListOf<IconFactory.MapIcon>()
                // List order follows iconsForCategory, so the positions reported by onIconSelected
                // index into that order.
                IconFactory.iconsForCategory(iconCat).forEach {
                    lst.add(iconFactory.getSymbol(it)!!)
                }

                adapter = MapIconAdapter(ctx, lst, this@MapIconPickerDialog)
            }

            setView(contentView)

            setNegativeButton(android.R.string.cancel, null)
        }

        return adb.create()
    }

    companion object {

        private const val KEY_ACTION = "action"

        private const val KEY_ICON_CATEGORY = "mapicons_cat"
    }
}
