/*
 * Shows a confirmation dialog listing what the tracking service currently records, read from the
 * hosting TileMapActivity's service state. collectItemTypes turns the state flags into a list of
 * integer codes, and the private adapter maps each code to an icon and a label. The call order in
 * onCreateDialog matters: collectItemTypes also sets readOnly, which chooses between a plain OK
 * button with an info view and a Cancel/Stop pair. Stop calls stopTrackingAndFinish on the
 * activity. isValidState tests the 384 flag and the combined 512, 1024 and 4096 flags that the
 * list checks.
 */
package com.miberen.mapapp

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.geo.AppLog
import app.geo.BitFlags
import app.geo.DeviceUtils

/**
 * Dialog that lists the item types flagged in the tracking service state and lets the user confirm stopping.
 */
class ItemTypeDialogFragment : DialogFragment() {

    /**
     * Set by collectItemTypes; true means the dialog only lets the user acknowledge.
     */
    private var readOnly = false

    /**
     * Collects the item types flagged in the tracking service state.
     *
     * @return List with IDs of item types.
     */
    private fun collectItemTypes(): ArrayList<Int> {
        val res = ArrayList<Int>()

        try {
            // A host that is not a TileMapActivity throws here and, through the catch, yields an
            // empty list; a detached fragment gives state 0 and so no items.
            val mapActivity = (activity as TileMapActivity?)
            val trackingService = mapActivity?.trackingService
            val state = trackingService?.state ?: 0

            // these flags only allow confirming, nothing else is listed
            if (BitFlags.hasFlag(state, 384)) {
                res.add(128)
                readOnly = true
                return res
            }

            if (BitFlags.hasFlag(state, 512)) {
                res.add(512)
            }
            if (BitFlags.hasFlag(state, 1024)) {
                res.add(1024)
            }

            if (BitFlags.hasFlag(state, 4096)) {
                res.add(4096)
            }

            if (BitFlags.hasFlag(state, 54)) {
                res.add(16)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return res
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val ctx = requireContext()
        val builder = AlertDialog.Builder(ctx)
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialogItemTypes, null)
        builder.setView(dialogView)

        val listView: ListView = dialogView.findViewById(R.id.listView)
        // collectItemTypes must run here, before readOnly is read below.
        listView.adapter = ItemTypeAdapter(builder.context, inflater, collectItemTypes())

        if (readOnly) {
            builder.setPositiveButton(android.R.string.ok, null)
            dialogView.findViewById<View>(R.id.readOnlyInfo).visibility = View.VISIBLE
        } else {
            builder.setNegativeButton(getString(android.R.string.cancel), null)
            builder.setPositiveButton(
                getString(R.string.stop)
            ) { di, i -> onConfirmClicked(this@ItemTypeDialogFragment, di, i) }
        }
        return builder.create()
    }

    private class ItemTypeAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        items: ArrayList<Int>
    ) : ArrayAdapter<Int>(ctx, -1, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Each call inflates a new row and ignores convertView.
            val itemView = inflater.inflate(R.layout.listItemItemType, parent, false)
            val imgView: ImageView = itemView.findViewById(R.id.itemIcon)
            val textView: TextView = itemView.findViewById(R.id.itemLabel)

            when (getItem(position)!!) {
                512 -> {
                    imgView.setImageResource(R.drawable.icTrack)
                    textView.setText(R.string.labelTrack)
                }

                1024 -> {
                    imgView.setImageResource(R.drawable.icWaypoints)
                    textView.setText(R.string.labelWaypoints)
                }

                4096 -> {
                    imgView.setImageResource(R.drawable.icDbWaypoints)
                    textView.setText(R.string.labelDbWaypoints)
                }

                128 -> {
                    imgView.setImageResource(R.drawable.icRoute)
                    textView.setText(R.string.labelRoute)
                }
            }
            return itemView
        }
    }

    companion object {
        /**
         * Check if current state is valid
         *
         * @param state Application state
         * @return True if the state has any of the flags listed by this dialog.
         */
        fun isValidState(state: Int): Boolean {
            if (BitFlags.hasFlag(state, 384)) {
                return true
            }
            // 5632 is 512 + 1024 + 4096, the three codes collectItemTypes checks after the 384
            // case.
            return BitFlags.hasFlag(state, 5632)
        }

        private fun onConfirmClicked(fragment: ItemTypeDialogFragment, di: DialogInterface, i: Int) {
            val activity = fragment.activity
            // Stopping is skipped when the fragment is detached, when the host is finishing or
            // destroyed, or when it is not a TileMapActivity.
            if (activity != null && !activity.isFinishing && !DeviceUtils.isActivityDestroyed(activity) && activity is TileMapActivity) {
                activity.stopTrackingAndFinish()
            }
        }
    }
}
