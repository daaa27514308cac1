/*
 * Builds an alert dialog from fragment arguments holding a bounding box, a zoom range, a previous
 * layer id, an optional message and an optional switch-button flag, and routes each button to the
 * hosting TileMapActivity.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.layers.LayerManager
import app.track.BoundingBox

/**
 * Dialog offering actions for a bounding box and zoom range; cancelling restores the previous layer.
 */
class DownloadConfirmFragment : DialogFragment() {

    private var bbox: BoundingBox? = null
    private var minZoom = 0
    private var maxZoom = 0
    /**
     * -1 means there is no layer to restore on cancel.
     */
    private var prevLayerId = -1L

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var msg: String? = null
        var showSwitchBt = false
        arguments?.let { args ->
            bbox = args.getParcelable("bbox")
            minZoom = args.getInt("minz")
            maxZoom = args.getInt("maxz")
            // getLong yields 0 when the key is absent, so -1 holds only when the caller passes it
            // or when there are no arguments at all.
            prevLayerId = args.getLong("prevLayerId")
            if (args.containsKey("showSwitchBt")) {
                showSwitchBt = args.getBoolean("showSwitchBt")
            }
            msg = args.getString("msg")
        }

        // The positive and neutral handlers dereference this with !!, so they need the dialog to
        // be hosted by a TileMapActivity.
        val activity = activity as TileMapActivity?
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.downloadConfirmTitle)
        if (msg != null) {
            builder.setMessage(msg)
        } else {
            builder.setMessage(R.string.downloadConfirmMessage)
        }
        if (showSwitchBt) {
            builder.setPositiveButton(R.string.switchButtonLabel) { dlg, _ ->
                activity!!.refreshMapState()
            }
        }
        builder.setNeutralButton(R.string.neutralButtonLabel) { dlg, _ ->
            activity!!.zoomToBoundingBox(bbox!!, minZoom, maxZoom)
        }
        // Cancel applies the previous layer again, looked up through LayerManager. It does nothing
        // for id -1, for an id with no layer, or when there is no activity.
        builder.setNegativeButton(android.R.string.cancel) { _, _ ->
            if (prevLayerId != -1L) {
                val ctx = requireContext()
                val layer = LayerManager.getInstance(ctx).getLayer(ctx, prevLayerId)
                if (layer != null && activity != null) {
                    activity.applyTiledMapLayer(layer, false)
                }
            }
        }
        return builder.create()
    }
}
