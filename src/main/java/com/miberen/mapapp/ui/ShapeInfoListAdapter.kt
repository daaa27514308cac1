/*
 * Renders LocatedItem rows with a name, description, formatted time, distance, coordinates and a
 * cloud marker, and hides the time, distance and coordinate fields for folders. getView reuses row
 * views through a ViewHolder stored in the view tag. It memoizes the formatted strings in three
 * LongSparseArray caches, so each string is formatted once and reused while scrolling. No distance
 * appears until setLocation has been called.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.LongSparseArray
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.LocatedItem
import app.geo.DateFormatter
import app.geo.Measure
import app.geo.UnitFormatter

/**
 * Adapter for a list of shape infos.
 *
 * @param ctx the context to deal with.
 * @param inflater [LayoutInflater] to inflate views to.
 * @param itemLayoutId the layout id of an item.
 */
class ShapeInfoListAdapter(
    ctx: Context,
    private val inflater: LayoutInflater,
    private val itemLayoutId: Int,
    shapeInfos: ArrayList<LocatedItem>
) : ItemAdapter<LocatedItem>(ctx) {

    /**
     * Time strings are keyed by their millisecond value, so items with equal times share one
     * entry. Distance and coordinate strings are keyed by item id. Nothing here clears these
     * caches, so an item that changes but keeps its id keeps its old text.
     */
    private val timeCache = LongSparseArray<String>()
    private val distanceCache = LongSparseArray<String>()
    private val coordCache = LongSparseArray<String>()

    /**
     * Only checked for null: it decides whether the distance field is shown, while the distance
     * text itself comes from each item.
     */
    private var location: Location? = null
    private val coordFormatter: CoordinateFormatter
    private val distanceFormatter = Measure()

    init {
        coordFormatter = CoordFormatFactory.fromDefaultPreferences(ctx)
        addAll(shapeInfos)
    }

    fun setLocation(loc: Location) {
        this.location = loc
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val cv: View
        val holder: ViewHolder
        // A new row is inflated and its child views are looked up once. A recycled row gets its
        // holder back from the tag.
        if (convertView == null) {
            cv = inflater.inflate(itemLayoutId, parent, false)
            holder = ViewHolder()
            holder.icon = cv.findViewById(R.id.icon)
            holder.name = cv.findViewById(R.id.name)
            holder.desc = cv.findViewById(R.id.desc)
            holder.time = cv.findViewById(R.id.time)
            holder.dist = cv.findViewById(R.id.dist)
            holder.coord = cv.findViewById(R.id.tv_coord)
            holder.iconCloud = cv.findViewById(R.id.icon_cloud_sync)
            cv.tag = holder
        } else {
            cv = convertView
            holder = cv.tag as ViewHolder
        }

        val item = getItem(position)
        item?.run {
            holder.name.text = this.name
            val isFolderItem = this.isFolder
            when (isFolderItem) {
                true -> {
                    holder.icon.setImageResource(R.drawable.folder)
                    // Folder icons get a click listener only when a folder callback was set. For
                    // other rows, any listener left over from a recycled folder row is removed.
                    if (listener != null) {
                        holder.icon.setOnClickListener { listener?.onFolderItem(item) }
                    }
                }
                false -> {
                    holder.icon.setOnClickListener(null)
                    holder.icon.isClickable = (false)
                }
            }
            if (!isFolderItem) {
                val millis = this.time
                // Example: when two items share the same millis, the time is formatted once and
                // the second row reads it from timeCache.
                val time = timeCache[millis] ?: run {
                    val str = DateFormatter(context).formatTime(millis)
                    timeCache.put(millis, str)
                    str
                }
                holder.time.text = time
                holder.time.visibility = (View.VISIBLE)
            } else {
                holder.time.visibility = (View.GONE)
            }

            val desc = this.description
            if (!desc.isNullOrBlank()) {
                holder.desc.visibility = (View.VISIBLE)
                holder.desc.text = desc
            } else {
                holder.desc.visibility = (View.GONE)
            }

            val ctx = context.applicationContext

            if (!isFolderItem && this@ShapeInfoListAdapter.location != null) {
                var distText = distanceCache[this.id]
                // The length extra must be a Float or the cast throws. If the extra is missing,
                // distText stays null and the field is shown empty but visible.
                if (distText == null && getExtra("length") != null) {
                    val distance = getExtra("length") as Float
                    val dists = UnitFormatter.formatDistanceInUnit(distance.toDouble(), distanceFormatter)
                    distText = dists.formatWithValue(ctx)
                    distanceCache.put(this.id, distText)
                }
                holder.dist.text = (distText)
                holder.dist.visibility = (View.VISIBLE)
            } else {
                holder.dist.visibility = (View.GONE)
            }

            if (!isFolderItem) {
                var coordTxt = coordCache[this.id]
                // Inside run, this is the item, so this.location is the item's own location and
                // not the adapter's. An item without one shows an empty coordinate field and is
                // not cached, so it is tried again on the next bind.
                if (coordTxt == null && this.location != null) {
                    coordTxt = coordFormatter.formatLocationWithType(ctx, checkNotNull(this.location))
                    coordCache.put(this.id, coordTxt)
                }
                holder.coord.setText(coordTxt)
                holder.coord.visibility = (View.VISIBLE)
            } else {
                holder.coord.visibility = (View.GONE)
            }

            // The cloud marker is hidden exactly when modifiedTime is -1.
            holder.iconCloud.visibility = if (this.modifiedTime == -1L) View.GONE else View.VISIBLE
        }
        return cv
    }

    inner class ViewHolder {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var time: TextView
        lateinit var dist: TextView
        lateinit var coord: TextView
        lateinit var iconCloud: ImageView
    }
}
