package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.dialog.EnterMultiTextDialogFragment
import app.dialog.ShareFormatDialog
import app.geo.DialogHelper
import app.route2.Settings
import app.track.Marker

/**
 * Common functions for route actions
 *
 */
object RouteActions {

    /**
     * Create the dialog for a route.
     *
     * @param ctx the context
     * @param routeInfo the route info.
     * @param reqCode the request code the dialog is used with.
     * @param focusedIndex the focused index.
     * @return the dialog.
     */
    fun createRouteDialog(
        ctx: Context,
        routeInfo: Marker,
        reqCode: Int,
        focusedIndex: Int = 0
    ): androidx.fragment.app.DialogFragment {
        // hints and sugs are parallel arrays: index 0 is the name, index 1 the description.
        val dlg = EnterMultiTextDialogFragment()
        val b = Bundle()
        b.putInt("action", reqCode)
        b.putString("title", ctx.getString(R.string.route_info))
        b.putStringArray(
            "text.hints", arrayOf(
                ctx.getString(R.string.name),
                ctx.getString(R.string.description)
            )
        )
        b.putStringArray(
            "text.sugs", arrayOf(
                routeInfo.name, routeInfo.description
            )
        )
        // The key is omitted for the default index 0.
        if (focusedIndex != 0) {
            b.putInt("focused", focusedIndex)
        }
        // The route id is passed under ret.itemId together with the entered texts.
        b.putLong("ret.itemId", routeInfo.id)

        dlg.arguments = b
        return dlg
    }

    /**
     * Create a button for a route-type.
     *
     * @param ctx the context
     * @param routeType the route type.
     * @param parent the viewgroup
     * @return the button as a [android.widget.Button] type.
     */
    fun createRouteButton(ctx: Context, routeType: Settings, parent: android.view.ViewGroup?): android.widget.Button {
        // attachToRoot is false, so parent only supplies layout params; the caller adds the
        // button.
        val newButton = android.view.LayoutInflater.from(ctx).inflate(
            R.layout.route_type_button,
            parent,
            false
        ) as android.widget.Button
        newButton.text = routeType.label
        newButton.contentDescription = routeType.label
        // Only enabled types get an icon. routeType.limit is used as the drawable resource id.
        if (routeType.isEnabled) {
            val drawable = ContextCompat.getDrawable(
                ctx,
                routeType.limit
            )
            if (drawable != null) {
                val d = ctx.resources.getDimensionPixelSize(R.dimen.route_type_icon_size)
                // setCompoundDrawables uses the drawable's own bounds, so they must be set first
                // or the icon is not sized.
                drawable.setBounds(0, 0, d, d)
                newButton.setCompoundDrawables(
                    drawable,
                    null,
                    null,
                    null
                )
            }
        }
        return newButton
    }

    /**
     * Export routes.
     *
     * @param activity the activity.
     * @param routeIDs the route-IDs.
     */
    fun exportRoutes(activity: FragmentActivity, vararg routeIDs: Long) {
        val dlg = ShareFormatDialog()
        val b = Bundle()
        // Only the multi-route variant sets export_only; exportRoute omits it.
        b.putBoolean("export_only", true)
        b.putInt(
            "dbItemType",
            3
        )
        b.putLongArray("dbItemIDs", routeIDs)
        dlg.arguments = b
        DialogHelper.showInActivity(activity, dlg)
    }

    /**
     * Export a route.
     *
     * @param activity the activity.
     * @param routeId the route-ID.
     */
    fun exportRoute(activity: FragmentActivity, routeId: Long) {
        val dlg = ShareFormatDialog()
        val b = Bundle()
        // Both export functions pass the same dbItemType.
        b.putInt(
            "dbItemType",
            3
        )
        b.putLongArray("dbItemIDs", longArrayOf(routeId))
        dlg.arguments = b
        DialogHelper.showInActivity(activity, dlg)
    }

    /**
     * Show dialog to enter required route info.
     *
     * @param fragment the fragment which calls the dialog.
     * @param routeInfo the route info.
     * @param reqCode the request code the dialog is used with.
     * @param focusedIndex the focused index.
     */
    fun showRouteDialog(
        fragment: Fragment,
        routeInfo: Marker,
        reqCode: Int,
        focusedIndex: Int = 0
    ) {
        val ctx = fragment.requireContext()
        val dlg = createRouteDialog(ctx, routeInfo, reqCode, focusedIndex)
        // The dialog result goes to this fragment under reqCode.
        dlg.setTargetFragment(fragment, reqCode)
        DialogHelper.showInParent(fragment, dlg)
    }
}
