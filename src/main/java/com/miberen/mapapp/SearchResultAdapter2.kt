/*
 * Binds search results, grouped by category, to an expandable list whose rows show a result's
 * name, coordinates, description, provider, distance, HTML details and, when it has extras, a link
 * that opens them in a tag dialog. Each row's favorite button has this adapter as its click
 * listener. getChildView stores the row's SearchResult in the button tag, and onClick reads it
 * back to insert or delete a waypoint through WaypointStore. addedResults and waypointIds hold the
 * shared record of which results became waypoints, and getChildView uses that record to disable
 * the button.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.dialog.OsmTagsDialogFragment
import app.geo.DialogHelper
import app.geo.HtmlText
import app.geo.Measure
import app.geo.UnitFormatter
import app.layers.WaypointStore
import geocode.SearchResult

class SearchResultAdapter2(private val fragAct: FragmentActivity, private val inflater: LayoutInflater,
                           private val searchResults: ArrayList<SearchResultCategory>,
                           private val coordStringProvider: CoordFormatter,
                           private val isProVersion: Boolean)
    : BaseExpandableListAdapter(), View.OnClickListener {

    /**
     * Store used by onClick to count, insert and delete waypoints.
     */
    private val waypointManager = WaypointStore.getInstance(fragAct)
    /**
     * Results turned into waypoints through this adapter; membership decides both the button's
     * enabled state on bind and which branch onClick takes.
     */
    private var addedResults = ArrayList<SearchResult>()
    /**
     * Filled with the id returned by insertWaypoint, so the removal branch can delete exactly that
     * waypoint.
     */
    private var waypointIds = HashMap<SearchResult, Long>()
    private val distanceFormat = Measure()

    override fun getChild(groupPosition: Int, childPosition: Int): SearchResult {
        return searchResults[groupPosition].results[childPosition]
    }

    override fun getGroup(groupPosition: Int): SearchResultCategory {
        return searchResults[groupPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Child ids come from the result's own id; since hasStableIds returns true, the list
        // treats these ids as identifying rows across data changes.
        return searchResults[groupPosition].results[childPosition].id
    }

    override fun getChildView(groupPosition: Int,
                              childPosition: Int,
                              isLastChild: Boolean,
                              convertView: View?,
                              parent: ViewGroup?): View {

        val result: View
        val holder: ViewHolder

        // A row is inflated only when there is no recycled view; its view lookups are cached in a
        // ViewHolder kept in the tag, so later binds only reassign content.
        if (convertView == null) {
            result = inflater.inflate(R.layout.search_result_item_row, parent, false)
            holder = ViewHolder()
            holder.tvLabel = result.findViewById(R.id.label)
            holder.tvDesc = result.findViewById(R.id.fdesc)
            holder.tvDetails = result.findViewById(R.id.tvDetails)
            holder.tvCoords = result.findViewById(R.id.coords)
            holder.tvProvider = result.findViewById(R.id.provider)
            holder.tvDistance = result.findViewById(R.id.distance)
            holder.btFavorite = result.findViewById(R.id.bt_favorite)
            holder.tvMore = result.findViewById(R.id.tvMore)

            // One listener per inflated button is enough because onClick finds the item through
            // the button tag, not through a captured position.
            holder.btFavorite.setOnClickListener(this)

            result.tag = holder
        } else {
            result = convertView
            holder = result.tag as ViewHolder
        }

        val item = getChild(groupPosition, childPosition)
        holder.tvLabel.text = item.name

        val coordStr = coordStringProvider.toStringWithType(fragAct, item.lat, item.lon)

        holder.tvCoords.text = coordStr

        val desc = item.description
        if (desc != null && !desc.isBlank()) {
            holder.tvDesc.text = desc
            holder.tvDesc.visibility = View.VISIBLE
        } else {
            holder.tvDesc.visibility = View.GONE
        }

        val provider = item.provider
        // The provider is only blank-checked, so each result is expected to carry a non-null
        // provider string.
        if (provider.isBlank()) {
            holder.tvProvider.visibility = View.GONE
        } else {
            holder.tvProvider.text = provider
            holder.tvProvider.visibility = View.VISIBLE
        }

        // Reset on every bind so a recycled button always refers to the result currently shown in
        // its row.
        holder.btFavorite.tag = item
        // Enabled only for results with status 0 that are not yet added; a status of 1, or an
        // already added result, disables it.
        holder.btFavorite.isEnabled = item.status == 0 && !addedResults.contains(item)

        if (item.hasDistance()) {
            holder.tvDistance.text = StringBuilder(fragAct.getString(R.string.distance)).append(": ")
                    .append(UnitFormatter.formatDistanceInUnit(item.distance.toDouble(), distanceFormat).formatWithValue(fragAct))
            holder.tvDistance.visibility = View.VISIBLE
        } else {
            holder.tvDistance.visibility = View.GONE
        }

        val details = item.details
        if (details != null && !details.isBlank()) {
            holder.tvDetails.text = HtmlText.instance.fromHtml2(details)
            holder.tvDetails.visibility = View.VISIBLE
        } else {
            holder.tvDetails.visibility = View.GONE
        }

        if (item.extras.isNotEmpty()) {
            holder.tvMore.visibility = View.VISIBLE
            // The click lambda is replaced on each bind, so a recycled row opens the extras of its
            // current item.
            holder.tvMore.setOnClickListener { openDetails(item, it) }
        } else {
            holder.tvMore.visibility = View.GONE
        }

        return result
    }

    private fun openDetails(searchResult: SearchResult, view: View) {
        val osmTagsDialogFragment = OsmTagsDialogFragment()
        val args = Bundle()
        // The dialog receives the extras map as a serializable argument under this key.
        args.putSerializable("stringMap", searchResult.extras)
        osmTagsDialogFragment.arguments = args
        DialogHelper.showInActivity(fragAct, osmTagsDialogFragment)
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return searchResults[groupPosition].results.size
    }

    override fun getGroupCount(): Int {
        return searchResults.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        // Group ids are offset from positions, so position 2 gives id 1002.
        return 1000 + groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int,
                              isExpanded: Boolean,
                              convertView: View?,
                              parent: ViewGroup?): View {

        // Group rows ignore convertView and are inflated anew on each call.
        val result = inflater.inflate(R.layout.search_result_group_row, parent, false)
        val tv: TextView = result.findViewById(R.id.tvTitle)
        tv.text = searchResults[groupPosition].getLocalizedName(fragAct)

        return result
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    // toggles the clicked search result as waypoint
    override fun onClick(v: View?) {
        val ctx = fragAct.applicationContext
        // The tag is the SearchResult set in getChildView; a null view throws here.
        val sr = v!!.tag as SearchResult

        if (!addedResults.contains(sr)) {
            // without pro version only up to 3 waypoints may be stored
            if (!isProVersion && waypointManager.countWaypoints() >= 3L) {
                AppUtils.showTrialLimitDialog(fragAct)
                return
            }
            addedResults.add(sr)
            // The second argument is passed as true; the returned id is kept for later deletion,
            // and a null conversion result throws.
            val waypointId = waypointManager.insertWaypoint(AppUtils.searchResultToWaypoint(ctx, sr)!!, true)
            waypointIds[sr] = waypointId
            val text = ctx.getString(R.string.waypoint_0_created, sr.name)
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
            v.isEnabled = false
        } else {
            addedResults.remove(sr)
            // Looks up the id recorded when this result was inserted; the button is then
            // re-enabled so it can be added again.
            val waypointId = waypointIds[sr]!!
            waypointManager.deleteWaypoint(waypointId)
            val text = ctx.getString(R.string.waypoint_0_removed, sr.name)
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
            v.isEnabled = true
        }
    }

    /**
     * Cached child views of one result row; every field is assigned right after inflation, before
     * the holder is stored in the tag.
     */
    private class ViewHolder {
        lateinit var tvLabel: TextView
        lateinit var tvDesc: TextView
        lateinit var tvDetails: TextView
        lateinit var tvCoords: TextView
        lateinit var tvProvider: TextView
        lateinit var tvDistance: TextView
        lateinit var btFavorite: ImageButton
        lateinit var tvMore: TextView
    }
}
