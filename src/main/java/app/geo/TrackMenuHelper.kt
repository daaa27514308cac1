package app.geo

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import raltevan.MeasureActionModeCallback
import app.dialog.ExpandableListViewDialogFragment
import app.geo.Measure.MeasureUnit
import app.geo.Measure as UnitValue
import app.track.MultiSegmentStats
import com.miberen.mapapp.R

/**
 * Helper object to show unit selection dialogs and to build track summary texts.
 */
object TrackMenuHelper {

    private fun addGroup(
        activity: FragmentActivity,
        groupData: ExpandableListViewDialogFragment.GroupData,
        strResId: Int,
        list: List<MeasureUnit>
    ) {

        val strings = ArrayList<String>()
        val units = ArrayList<MeasureActionModeCallback.UnitState>()

        for (mu in list) {
            // CUSTOM is labelled with the generic "custom" string instead of
            // UnitValue.displayName.
            strings.add(if (mu == MeasureUnit.CUSTOM) activity.getString(R.string.custom) else UnitValue.displayName(activity, mu))
            units.add(MeasureActionModeCallback.UnitState(mu))
        }

        // Labels and unit states are added in the same order, so index i of one matches index i of
        // the other.
        groupData.put(activity.getString(strResId), strings, units)
    }

    private fun wrapTag(tag: String, txt: String): String {
        // Produces HTML-style markup, for example wrapTag("b", "5 km") gives "<b>5 km</b>", so the
        // summary is meant to be rendered as HTML.
        return "<$tag>$txt</$tag>"
    }

    private fun showPicker(
        activity: FragmentActivity,
        groupData: ExpandableListViewDialogFragment.GroupData,
        action: Int
    ) {
        ExpandableListViewDialogFragment().apply {
            arguments = Bundle().apply {
                // Single selection, so one unit is chosen. action is passed along so the result
                // can be matched to its request.
                putBoolean("multislct", false)
                putParcelable("groups", groupData)
                putString("bt.pos.txt", activity.getString(R.string.ok))
                putInt("action", action)
            }
        }.also { f -> DialogHelper.showInActivity(activity, f) }
    }

    /**
     * Show the area unit options in a selection dialog.
     *
     * @param activity The activity is needed to get the app's string resources.
     * @param action The identifier for the action
     */
    fun showAreaUnitOptions(activity: FragmentActivity, action: Int) {
        // Group order sets the dialog order: custom, then the argument-1 units under metric, then
        // the argument-2 units under imperial.
        ExpandableListViewDialogFragment.GroupData().also {
            addGroup(activity, it, R.string.user_defined, listOf(MeasureUnit.CUSTOM))
            addGroup(activity, it, R.string.metric, UnitValue.areaUnits(1))
            addGroup(activity, it, R.string.imperial, UnitValue.areaUnits(2))
        }.also { groupData ->

            showPicker(activity, groupData, action)
        }
    }

    /**
     * Show the distance unit options in a selection dialog.
     *
     * @param activity The activity is needed to get the app's string resources.
     * @param action The identifier for the action
     */
    fun showDistanceUnitOptions(activity: FragmentActivity, action: Int) {
        ExpandableListViewDialogFragment.GroupData().also {
            addGroup(activity, it, R.string.user_defined, listOf(MeasureUnit.CUSTOM))
            addGroup(activity, it, R.string.metric, UnitValue.distanceUnits(1))
            addGroup(activity, it, R.string.imperial, UnitValue.distanceUnits(2))
            // The distance picker has an extra mixed group with argument 3 that the area picker
            // lacks.
            addGroup(activity, it, R.string.mixed, UnitValue.distanceUnits(3))
        }.also { groupData ->

            showPicker(activity, groupData, action)
        }
    }

    /**
     * Build a summary text with the segment count, the distance and the duration of a track.
     */
    fun buildSummary(ctx: Context, trackMetrics: MultiSegmentStats, sep: String = " "): String {
        val sb = StringBuilder()

        val segCnt = trackMetrics.segmentStats.size
        // The segment count appears only for more than one segment.
        if (segCnt > 1) {
            sb.append(ctx.resources.getQuantityString(R.plurals.segments, segCnt, segCnt))
            sb.append(sep)
        }

        // With sep " " the result reads "Distance: <b>…</b> Duration: <b>…</b>", optionally
        // preceded by the segment count.
        sb.append(ctx.getString(R.string.distance)).append(": ").append(
            wrapTag(
                "b",
                UnitFormatter.formatDistanceInUnit(trackMetrics.distance, null).formatWithValue(ctx)
            )
        )
            .append(sep)
            .append(ctx.getString(R.string.duration)).append(": ").append(
                wrapTag(
                    "b",
                    UnitFormatter.formatDurationText(trackMetrics.duration)
                )
            )

        return sb.toString()
    }
}
