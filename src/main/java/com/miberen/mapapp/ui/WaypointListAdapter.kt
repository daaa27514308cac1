/*
 * Binds waypoints into recycled list rows, keeping each row's views in a holder stored in the
 * row's tag. Folders get a folder icon, plus a click that goes to the listener. Other waypoints
 * get a photo thumbnail or a map symbol, and time, distance, coordinate and elevation lines.
 * Formatted texts are cached in sparse arrays, so rebinding skips formatting. A missing thumbnail
 * is made on an IO thread and put in the bitmap cache, then the list is rebound, and bindPhotoIcon
 * then finds it in the cache.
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
import app.geo.AppLog
import app.geo.BitmapCache
import app.geo.DateFormatter
import app.geo.Measure
import app.geo.PhotoUtils
import app.geo.UnitFormatter
import app.layers.WaypointStore
import app.track.Waypoint
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceDimens
import com.miberen.mapapp.IconFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Shows the waypoints.
 * The elevation view is GONE for waypoints without an altitude value, so no empty space is left.
 */
class WaypointListAdapter(
    private val ctx: Context,
    private val inflater: LayoutInflater,
    private val itemLayoutId: Int,
    wayPoints: ArrayList<Waypoint>
) :
    ItemAdapter<Waypoint>(ctx, wayPoints) {

    /**
     * The current device location. Can be 'null'.
     */
    var location: Location? = null

    /**
     * Keyed by the waypoint's time value rather than its id, so waypoints with equal times share
     * one entry.
     */
    private val timeTexts = LongSparseArray<String>()
    /**
     * Keyed by waypoint id; filled only when a "length" extra exists.
     */
    private val distTexts = LongSparseArray<String>()
    private val coordTexts = LongSparseArray<String>()
    /**
     * Thumbnails keyed by the waypoint id as a string; filled by createThumbNailAsync and read by
     * bindPhotoIcon.
     */
    private val thumbCache = BitmapCache(ctx)
    private val coordFormatter = CoordFormatFactory.fromDefaultPreferences(ctx)
    private val mapIconRepo: IconFactory = IconFactory(ctx)
    private val distanceFormatter = Measure()
    /**
     * Main dispatcher, so work after the IO step can touch views and call notifyDataSetChanged.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    private val photoRepo: WaypointStore = WaypointStore.getInstance(ctx)

    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var time: TextView
        lateinit var dist: TextView
        lateinit var coord: TextView
        lateinit var elev: TextView
        lateinit var iconCloud: ImageView
    }

    /**
     * Same as the primary constructor, with the default waypoint row layout.
     */
    constructor(ctx: Context, inflater: LayoutInflater, wayPoints: ArrayList<Waypoint>) : this(
        ctx,
        inflater,
        R.layout.listitem_waypoint,
        wayPoints
    )

    override fun getView(position: Int, cView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder
        // A new row is inflated and its views are looked up once; a recycled row brings its holder
        // back through the tag.
        if (cView == null) {
            view = inflater.inflate(itemLayoutId, parent, false)
            viewHolder = ViewHolder().apply {
                icon = view.findViewById(R.id.icon)
                name = view.findViewById(R.id.name)
                desc = view.findViewById(R.id.desc)
                time = view.findViewById(R.id.time)
                dist = view.findViewById(R.id.dist)
                coord = view.findViewById(R.id.tv_coord)
                elev = view.findViewById(R.id.tv_elev)
                iconCloud = view.findViewById(R.id.icon_cloud_sync)
            }
            view.tag = viewHolder
        } else {
            view = cView
            viewHolder = cView.tag as ViewHolder
        }

        // The position must be inside the item range, or the non-null assertion throws.
        val wayPoint = getItem(position)!!
        val wpLoc = wayPoint.location

        viewHolder.name.text = wayPoint.name
        val isFolder = wayPoint.isFolder
        if (isFolder) {
            viewHolder.icon.setImageResource(R.drawable.ic_folder)
            // The folder click is attached only if a listener exists when the row is bound.
            if (listener != null) {
                viewHolder.icon.setOnClickListener { v ->
                    this@WaypointListAdapter.onWaypointClick(
                        wayPoint,
                        v
                    )
                }
            }
        } else {
            // a photo thumbnail has priority over the default wp icon
            val photoShown = bindPhotoIcon(wayPoint, viewHolder.icon)
            if (!photoShown) {
                // Fallback when no thumbnail is ready, including while one is still loading; the
                // symbol is looked up by the waypoint's index.
                val mapIcon = mapIconRepo.getOrCreateSymbol(wayPoint.index)
                if (mapIcon != null) {
                    viewHolder.icon.setImageResource(mapIcon.drawableId)
                }
            }
            // make sure we start out with a clean slate - reset all actions on the icon
            viewHolder.icon.setOnClickListener(null)
            viewHolder.icon.isClickable = false

        }

        if (!isFolder) {
            // time
            val wpTime = wpLoc.time
            // Time text is formatted once per time value and then reused.
            var txt = timeTexts.get(wpTime, null)
            if (txt == null) {
                txt = DateFormatter(ctx).formatTime(wpTime)
                timeTexts.put(wpTime, txt)
            }
            viewHolder.time.text = txt
            viewHolder.time.visibility = View.VISIBLE
        } else {
            viewHolder.time.visibility = View.GONE
        }

        // description
        val desc = wayPoint.description
        if (desc.isNullOrBlank()) {
            viewHolder.desc.visibility = View.GONE
        } else {
            viewHolder.desc.text = desc
            viewHolder.desc.visibility = View.VISIBLE
        }

        val ctx = context.applicationContext

        // The text comes from the "length" extra, not from the device location, which only gates
        // visibility. Without that extra, txt stays null and the view is shown with empty text.
        if (!isFolder && this.location != null) {
            // masurement, if any
            var txt: String? = distTexts.get(wayPoint.id)
            if (txt == null) {
                // no distance value yet? Get one
                val length = wayPoint.getExtra("length")
                if (length != null) { // there is a measured distance
                    // The extra must be a Float, or this cast throws; for example, 1500f is passed
                    // on as 1500.0.
                    val measure = UnitFormatter.formatDistanceInUnit((length as Float).toDouble(), distanceFormatter)
                    txt = measure.formatWithValue(ctx)
                    distTexts.put(wayPoint.id, txt)
                }
            }
            viewHolder.dist.text = txt
            viewHolder.dist.visibility = View.VISIBLE
        } else {
            viewHolder.dist.visibility = View.GONE
        }

        // coordinate
        if (!isFolder) {
            // Formatted with the formatter read from preferences at construction, so later
            // preference changes don't affect cached texts.
            var txt: String? = coordTexts.get(wayPoint.id)
            if (txt == null) {
                // no coordinate output yet? Make one and ...
                txt = coordFormatter.formatLocationWithType(ctx, wpLoc)
                coordTexts.put(wayPoint.id, txt)
                // ... set the value
            }
            viewHolder.coord.text = txt
            viewHolder.coord.visibility = View.VISIBLE
        } else {
            viewHolder.coord.visibility = View.GONE
        }

        // elevation
        if (!isFolder && wayPoint.isValid) {
            val sb = StringBuilder(context.getString(R.string.elevation)).append(": ")
            val altFormatted = UnitFormatter.formatAltitude(wayPoint.altitude.toDouble(), distanceFormatter)
            sb.append(altFormatted.formatWithValue(ctx))
            viewHolder.elev.text = sb.toString()
            viewHolder.elev.visibility = View.VISIBLE
        } else {
            viewHolder.elev.visibility = View.GONE
        }

        // Any modifiedTime other than -1L shows the cloud icon.
        viewHolder.iconCloud.visibility = if (wayPoint.modifiedTime == -1L) {
            View.GONE
        } else {
            View.VISIBLE
        }
        return view
    }

    private val pendingThumbs = HashSet<Long>()

    private fun createThumbNailAsync(context: Context, wpId: Long, file: File, cache: BitmapCache) {
        // The id is marked pending before launching, so binds during loading do not start a second
        // job.
        synchronized(pendingThumbs) { pendingThumbs.add(wpId) }
        scope.launch {
            // Thumbnail sizing and file work run on the IO dispatcher; the result comes back on
            // the main thread.
            val thumb = withContext(Dispatchers.IO) {
                val dim = ResourceDimens.dimensionFor(context)
                PhotoUtils.getOrCreateThumbnail(context, file, "thumb_wp_", dim)
            }
            if (thumb != null) {
                cache.put(wpId.toString(), thumb)
                // trigger rebinding with the image
                this@WaypointListAdapter.notifyDataSetChanged()
            }
            // The pending mark is removed even when no thumbnail was made, so a later bind can try
            // again.
            synchronized(pendingThumbs) { pendingThumbs.remove(wpId) }
        }
    }

    /* If the waypoint has a photo attached, show its thumbnail or start loading it */
    private fun bindPhotoIcon(wp: Waypoint, imgView: ImageView): Boolean {
        // While loading, false is returned so the caller shows the map symbol instead.
        if (pendingThumbs.contains(wp.id)) {
            return false // already async loading it
        }

        val photos: List<WaypointStore.PhotoRecord> = photoRepo.findPhotos(wp.id)
        val containsPhoto = photos.isNotEmpty()
        if (containsPhoto) {
            // Only the first photo record is used.
            val pr: WaypointStore.PhotoRecord = photos.first()
            val file = File(pr.fPath)
            AppLog.debugLog("${wp.name} : containsPhoto $file")

            // A missing file falls through to false, and the map symbol is used.
            if (file.exists()) {
                // get thumbnail
                val thumb = thumbCache.get(wp.id.toString())
                if (thumb == null) {
                    // The row's image view is tagged with the id whose thumbnail is being made.
                    imgView.tag = wp.id
                    createThumbNailAsync(ctx, wp.id, file, thumbCache)
                } else {
                    imgView.setImageBitmap(thumb)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Forwards a click on a folder waypoint to the listener.
     */
    private fun onWaypointClick(wayPoint: Waypoint, view: View) {
        // Nothing happens when no listener is set.
        listener?.onFolderItem(wayPoint)
    }
}
