/*
 * Binds Marker items to list rows. Folder items get a fixed header icon and description. Other
 * items get a thumbnail, length, formatted time, point count and source tag, plus a length line
 * from the item's extras once a location has been set. Each row keeps a ViewHolder in its view tag
 * so it can be reused. Formatted time and length strings are remembered in two LongSparseArray
 * caches, and thumbnails come from a ThumbnailProvider whose callback redraws the whole list.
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
import com.miberen.mapapp.R
import com.miberen.mapapp.ThumbnailProvider
import app.track.Marker
import app.geo.DateFormatter
import app.geo.Measure
import app.geo.UnitFormatter

/**
 * Adapter for the list with a list of routes.
 */
class P2PRouteListAdapter(context: Context, private val inflater: LayoutInflater) :
    ItemAdapter<Marker>(context) {

    /**
     * Set only through setLocation. While it stays null, getView never fills the distance row, so
     * the length line from extras cannot appear until setLocation has been called.
     */
    private var lastLocation: Location? = null

    /**
     * The callback redraws every row only when the provider reports changed as true. Its Int
     * argument is ignored.
     */
    private val iconLoader =
        ThumbnailProvider(context) { changed: Boolean, _: Int ->
            if (changed) {
                this@P2PRouteListAdapter.notifyDataSetChanged()
            }
        }

    /**
     * timeCache is keyed by item time and lengthCache by item id. setItems does not clear either
     * cache.
     */
    private val timeCache = LongSparseArray<String>()
    private val lengthCache = LongSparseArray<String>()

    /**
     * One Measure instance is shared by every distance formatting call in getView.
     */
    private val distanceFormatter = Measure()

    /**
     * Synchronized on the adapter instance. It replaces the whole list, and a null argument leaves
     * the list empty.
     */
    @Synchronized
    fun setItems(data : ArrayList<Marker>?) {
        clear()
        data?.let { addAll(it) }
    }

    /**
     * A fresh row is inflated and its child views are looked up once; later calls reuse the holder
     * kept in the view tag. Because rows are recycled, each branch below sets visibility
     * explicitly for the fields it shows or hides.
     */
    override fun getView(position: Int, cView: View?, parent: ViewGroup): View {
        val view: View
        val holder: P2PRouteListAdapter.ViewHolder

        if (cView == null) {
            view = inflater.inflate(R.layout.p2p_route_list_item, parent, false)
            holder = P2PRouteListAdapter.ViewHolder()
            holder.icon = view.findViewById(R.id.icon)
            holder.tvName = view.findViewById(R.id.name)
            holder.tvDesc = view.findViewById(R.id.desc)
            holder.tvRouteSource = view.findViewById(R.id.route_source)
            holder.tvLength = view.findViewById(R.id.length)
            holder.tvTime = view.findViewById(R.id.time)
            holder.tvPoints = view.findViewById(R.id.points)
            holder.tvDistance = view.findViewById(R.id.distance)
            holder.iconCloud = view.findViewById(R.id.icon_cloud_sync)

            view.tag = holder
        } else {
            view = cView
            holder = view.tag as P2PRouteListAdapter.ViewHolder
        }

        // The label is shown when it is not null, otherwise the name. For folders, a click on the
        // icon passes the item to the listener, but only if a listener was present when the row
        // was bound.
        getItem(position)?.let { item ->
            holder.tvName.text = item.label ?: item.name
            if (item.isFolder) {
                holder.icon.setImageResource(R.drawable.route_header_icon)
                holder.tvLength.visibility = View.GONE
                holder.tvTime.visibility = View.GONE
                holder.tvPoints.visibility = View.GONE
                holder.tvDesc.setText(R.string.route_header_desc)
                holder.tvDesc.visibility = View.VISIBLE
                holder.tvDistance.visibility = View.GONE

                if (listener != null) {
                    holder.icon.setOnClickListener {
                        listener!!.onFolderItem(item)
                    }
                }
            } else {
                // Removes any folder click handler left on a recycled row before the thumbnail is
                // set.
                holder.icon.setOnClickListener(null)
                holder.icon.isClickable = false
                holder.icon.setImageBitmap(
                    iconLoader.routeThumbnail(
                        context, item.id, holder.icon
                    )
                )

                val desc = item.description
                if (desc != null && !desc.isBlank()) {
                    holder.tvDesc.text = desc
                    holder.tvDesc.visibility = View.VISIBLE
                } else {
                    holder.tvDesc.visibility = View.GONE
                }

                // item.distance is formatted through UnitFormatter on every bind and is not
                // cached.
                holder.tvLength.text = UnitFormatter.formatDistanceInUnit(
                    item.distance, distanceFormatter
                ).formatWithValue(context)
                holder.tvLength.visibility = View.VISIBLE

                // The cache is keyed by item.time, so items with the same timestamp share one
                // formatted string and each distinct time is formatted only once.
                var timeStr = timeCache[item.time]
                if (timeStr == null) {
                    timeStr = DateFormatter.formatDateTime(item.time)
                    timeCache.put(item.time, timeStr)
                }

                holder.tvTime.text = timeStr
                holder.tvTime.visibility = View.VISIBLE

                // item.size both picks the plural form and fills the format argument, so a size of
                // 1 gives the singular wording.
                holder.tvPoints.text = context.resources.getQuantityString(
                    R.plurals.points, item.size, item.size
                )
                holder.tvPoints.visibility = View.VISIBLE

                // A count of exactly 1 shows the fixed tag. Any other count clears the text so a
                // recycled row does not keep the old tag.
                holder.tvRouteSource.text = if (item.count == 1) {
                    "GH"
                } else {
                    ""
                }
                holder.tvPoints.visibility = View.VISIBLE

                if (lastLocation != null) {
                    var length = lengthCache[item.id]
                    // Runs only when nothing is cached for this id and the item has a "length"
                    // extra. The extra is cast to Float, so a value of another type throws. For
                    // example, an extra of 1500.0f becomes the length label, a colon and 1500
                    // formatted by UnitFormatter, stored under item.id.
                    if (null == length && item.getExtra("length") != null) {
                        val lengthM = item.getExtra("length") as Float

                        length = StringBuilder(context.getString(R.string.length)).append(": ")
                            .append(
                                UnitFormatter.formatDistanceInUnit(
                                    lengthM.toDouble(), distanceFormatter
                                ).formatWithValue(context)
                            ).toString()

                        lengthCache.put(item.id, length)
                    }
                    holder.tvDistance.text = length
                    holder.tvDistance.visibility = View.VISIBLE
                }
            }

            // A globalId of -1 hides the cloud sync icon; any other value shows it.
            holder.iconCloud.visibility = if (item.globalId == -1L)
                View.GONE
            else
                View.VISIBLE
        }

        return view
    }

    fun setLocation(loc: Location) {
        lastLocation = loc
    }

    /**
     * Holds the child views of one row and is filled once, when the row is inflated.
     */
    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var tvName: TextView
        lateinit var tvDesc: TextView
        lateinit var tvRouteSource: TextView
        lateinit var tvLength: TextView
        lateinit var tvTime: TextView
        lateinit var tvPoints: TextView
        lateinit var tvDistance: TextView
        lateinit var iconCloud: ImageView
    }
}
