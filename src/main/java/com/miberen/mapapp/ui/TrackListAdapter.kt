/*
 * Binds Route2 items to rows of a list, reusing each row's views through a holder stored in the
 * view tag. Folder items get a folder icon and label, and their time, activity, duration and
 * length fields are hidden. Track items get a thumbnail, date, description, duration, length,
 * point count, optional distance and sync icon. Formatted date and distance strings are cached in
 * two sparse arrays for the adapter's lifetime. The thumbnail loader's callback redraws the whole
 * list.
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
import androidx.core.content.ContextCompat
import app.geo.DateFormatter
import app.geo.Measure
import app.geo.UnitFormatter
import app.track.Route2
import com.miberen.mapapp.R
import com.miberen.mapapp.FolderItemCallback
import com.miberen.mapapp.ThumbnailProvider

class TrackListAdapter(ctx: Context, private val inflater: LayoutInflater, tracks: ArrayList<Route2>) : ItemAdapter<Route2>(ctx, tracks) {


    /**
     * Formatted date strings keyed by item.time, so tracks with equal times share one entry.
     */
    private val timeStrings = LongSparseArray<String>()

    /**
     * Full "distance: value" labels keyed by track id; an entry is built on the first bind and
     * reused as is afterwards.
     */
    private val lengthStrings = LongSparseArray<String>()

    /** When set, the distance row is shown for each track. */
    var location: Location? = null

    /**
     * The same Measure instance is passed to every distance formatting call below.
     */
    private val unitFormatter = Measure()

        /**
         * The callback calls notifyDataSetChanged only when its first argument is true, which
         * rebinds all visible rows; otherwise it does nothing.
         */
        private val thumbnailLoader = ThumbnailProvider(ctx){ cache, _ ->
            if (cache) {
               notifyDataSetChanged()
            }
        }

    /**
     * Kept in the row's tag so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var time: TextView
        lateinit var activity: TextView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var duration: TextView
        lateinit var length: TextView
        lateinit var points: TextView
        lateinit var distance: TextView
        lateinit var iconCloud: ImageView
    }

    @Suppress("unchecked_cast")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val ctx = context

        val view: View
        val holder: ViewHolder
        // A new row is inflated without attaching it to the parent, because the list adds it
        // itself.
        if (convertView == null) {
            view = inflater.inflate(R.layout.track_list_item, parent, false)

            holder = ViewHolder()
            holder.icon = view.findViewById(R.id.icon)
            holder.time = view.findViewById(R.id.time)
            holder.activity = view.findViewById(R.id.activity)
            holder.name = view.findViewById(R.id.name)
            holder.desc = view.findViewById(R.id.desc)
            holder.duration = view.findViewById(R.id.duration)
            holder.length = view.findViewById(R.id.length)
            holder.points = view.findViewById(R.id.points)
            holder.distance = view.findViewById(R.id.distance)
            holder.iconCloud = view.findViewById(R.id.icon_cloud_sync)
            view.tag = holder
        } else {
            view = convertView
            // A recycled row always carries the holder set below; any other tag makes this cast
            // throw.
            holder = view.tag as ViewHolder
        }

        // The non-null assertion throws if getItem returns null for this position.
        @Suppress("unchecked_cast")
        val item = getItem(position)!!

        holder.name.text = item.name

        // Cleared for folders; at the end it switches the visibility of time, activity, duration
        // and length together.
        var show = true
        if (item.isFolder) {
            val drawable = ContextCompat.getDrawable(ctx, R.drawable.folder)
            holder.icon.setImageDrawable(drawable)
            holder.icon.visibility = View.VISIBLE
            show = false
            holder.desc.setText(R.string.folder)
            holder.desc.visibility = View.VISIBLE
            holder.distance.visibility = View.GONE
            holder.points.visibility = View.GONE
            holder.iconCloud.visibility = View.GONE

            // A click handler is set only when a listener exists at bind time.
            if (listener != null) {
                holder.icon.setOnClickListener { listener!!.onFolderItem(item) }
            }
        } else {

            // A recycled row may still hold a folder's click handler, so it is removed for tracks.
            holder.icon.setOnClickListener(null)
            holder.icon.isClickable = false
            // A null result hides the icon instead of leaving a recycled row's old image visible.
            val thumb = thumbnailLoader.routeThumbnail(ctx, item.id, holder.icon)
            holder.icon.visibility = if (thumb != null) {
                holder.icon.setImageBitmap(thumb)
                View.VISIBLE
            } else View.GONE

            var strDateTime = timeStrings.get(item.time, null)
            if (strDateTime == null) {
                strDateTime = DateFormatter.formatDateTime(item.time)
                timeStrings.put(item.time, strDateTime)
            }
            holder.time.text = strDateTime
            holder.activity.text = item.activity

            if (item.description.isNullOrEmpty().not()) {
                holder.desc.text = item.description
                holder.desc.visibility = View.VISIBLE
            } else {
                holder.desc.visibility = View.GONE
            }

            // Saved items show the no_duration text instead of a formatted duration.
            if (!item.isSaved) {
                holder.duration.text = UnitFormatter.formatDurationText(item.duration)
            } else {
                holder.duration.setText(R.string.no_duration)
            }

            holder.length.text = ctx.getString(
                R.string.length_fmt,
                UnitFormatter.formatDistanceInUnit(item.distance, unitFormatter).formatWithValue(ctx)
            )

            // One segment hides the row; two or more show the plural "points" string with that
            // count.
            holder.points.visibility = if (!item.isFolder && item.segmentCount >= 2) {
                holder.points.text = context.resources.getQuantityString(
                    R.plurals.points,
                    item.segmentCount,
                    item.segmentCount
                )
                View.VISIBLE
            } else View.GONE

            // The location is only a switch here. The value comes from the item's "length" extra,
            // cast to Float. If there is no cached label and no extra, distStr is null and the row
            // is still shown.
            holder.distance.visibility = if (location != null) {

                val distStr = lengthStrings.get(item.id) ?: item.getExtra("length")?.let {
                    val strNew = "${context.getString(R.string.distance)}: ${UnitFormatter.formatDistanceInUnit((it as Float).toDouble(), unitFormatter).formatWithValue(ctx)}"
                       lengthStrings.put(item.id, strNew)
                    strNew
                }

                holder.distance.text = distStr
                View.VISIBLE
            } else View.GONE
            // A modifiedTime of -1 hides the sync icon; any other value shows it.
            holder.iconCloud.visibility = if (item.modifiedTime != -1L) View.VISIBLE else View.GONE
        }

        // These are set on every bind, because a recycled row may come from the other item kind.
        holder.time.visibility = if (show) View.VISIBLE else View.GONE
        holder.activity.visibility = if (show) View.VISIBLE else View.GONE
        holder.duration.visibility = if (show) View.VISIBLE else View.GONE
        holder.length.visibility = if (show) View.VISIBLE else View.GONE

        return view
    }

}
