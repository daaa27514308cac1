package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.dialog.ExpandableListViewDialogFragment
import app.geo.DialogHelper
import app.geo.ScreenUtils

/**
 * Helper methods for showing the selectable field groups.
 */
object ActionGroupDialogs {

    /**
     * Returns (portrait, landscape) column counts. The first value also depends on the current
     * orientation. Examples: a tablet in landscape gives (5, 3), a small screen in portrait gives
     * (2, 4), and any other phone in portrait gives (2, 5).
     */
    fun gridSpanFor(ctx: Context): Pair<Int, Int> {
        val resources = ctx.resources

        val isLandscape = resources.getBoolean(R.bool.is_landscape)
        val isTablet = resources.getBoolean(R.bool.is_tablet)

        // The comparison is inclusive, so a minimum size of exactly 320 counts as small.
        val smallScreen = ScreenUtils.getMinScreenSize(ctx) <= 320f

        val portraitColCount: Int
        var landscapeColCount = 5

        if (isTablet) {
            portraitColCount = if (isLandscape) 5 else 3
            if (isLandscape) {
                landscapeColCount = 3
            }
        } else if (smallScreen) {
            portraitColCount = if (isLandscape) 3 else 2
            landscapeColCount = if (isLandscape) 3 else 4
        } else {
            portraitColCount = if (isLandscape) 3 else 2
            if (isLandscape) {
                landscapeColCount = 3
            }
        }

        return Pair(portraitColCount, landscapeColCount)
    }

    /**
     * Shows a dialog listing the field groups of the given controller for the given field.
     *
     * @param dController the data controller. Used to get the field groups.
     * @param usedFieldId the id of the field, passed back in the dialog's return data.
     * @param requestedActions the action value passed to the dialog.
     * @param highlightFirstGroup if true then the first group gets a highlight background color.
     */
    fun showActionDialog(
        fa: FragmentActivity,
        dController: TrackingFieldManager,
        usedFieldId: Int,
        requestedActions: Int,
        highlightFirstGroup: Boolean = false
    ) {
        val groups = dController.getFieldGroups(fa, true)
        val listDlg = ExpandableListViewDialogFragment()
        val b = Bundle()
        b.putString(
            "title",
            fa.getString(
                R.string.dlg_title_select_field,
                TrackingFieldManager.getFieldLabel(fa, usedFieldId)
            )
        )
        b.putInt(
            "action",
            requestedActions
        )
        // Without the flag this key is left out of the bundle entirely.
        if (highlightFirstGroup) {
            b.putInt(
                "grp0_bg_colot",
                ContextCompat.getColor(fa.applicationContext, R.color.group_highlight_bg)
            )
        }
        // The field id rides along in returnData so the dialog's result can be tied back to the
        // field it was opened for.
        val intent = Intent().apply {
            putExtra("used_field", usedFieldId)
        }
        b.putParcelable("returnData", intent)

        val groupDataParcel = ExpandableListViewDialogFragment.GroupData()

        groups.forEach { group ->
            val labels = ArrayList<String>(group.tmFields.size)
            val types = ArrayList<ExpandableListViewDialogFragment.ReturnItem>(group.tmFields.size)

            // Labels and types are filled at the same index, so position i in both lists describes
            // the same field.
            for (i in 0 until group.tmFields.size) {
                labels.add(i, group.tmFields[i].label)
                types.add(i, ExpandableListViewDialogFragment.IntReturnItem(group.tmFields[i].type))
            }

            groupDataParcel.put(group.name, labels, types)
        }

        b.putParcelable("groups", groupDataParcel)
        listDlg.arguments = b
        DialogHelper.showInActivity(fa, listDlg)
    }
}
