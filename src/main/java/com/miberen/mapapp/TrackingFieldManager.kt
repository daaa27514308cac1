/*
 * Binds a list of numeric field types to dashboard views and keeps those views showing values
 * taken from a tracking service binder. The field order comes from the "tm_fields" entry of the
 * config's own preference file, or from the config's defaults, and fieldList and type2view hold
 * that same order once bound. refreshValues drives the cycle: it copies binder state into private
 * fields, then formats every bound view and every externally registered view by its type. A
 * context menu and a dialog let the user swap fields, and saveFieldList persists a changed list. A
 * default-preference listener keeps the coordinate format and compass units current.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Typeface
import android.location.Location
import android.location.LocationProvider
import android.os.RemoteException
import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.views.AbstractCLabel
import com.miberen.mapapp.views.AbstractLabelView
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.CompassController
import com.miberen.mapapp.views.SpeedometerView
import app.layers.RouteStore
import app.track.GeoPoint
import app.track.Orientation
import app.geo.AppLog
import app.geo.BitFlags
import app.geo.CompassSensor
import app.geo.GridReference
import app.geo.LocationFactory
import app.geo.Measure
import app.geo.MgrsConverter
import app.geo.SunTimes
import app.geo.UnitFormatter
import app.geo.UtmConverter
import app.geo.getMessageOrDefault
import java.util.Collections
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Serves as the context menu listener for field views and listens to the default shared
 * preferences from construction on. When overflowClickListener is given, it is attached to the
 * bt_more button of each view this class binds or creates.
 */
open class TrackingFieldManager(
    ctx: Context,
    inflater: LayoutInflater,
    config: FieldConfig,
    private val overflowClickListener: View.OnClickListener? = null
) : View.OnCreateContextMenuListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Replaced only by applyConfig. Its views list is edited in place by bindViews, replaceView
     * and addDatafield, so it follows the on-screen order of the field views.
     */
    private var config: FieldConfig = config
    /**
     * Insertion order is the display order. getTypeOfView, refreshValues and addDatafield (which
     * uses the last entry) rely on it, and each type maps to at most one view.
     */
    private var type2view = LinkedHashMap<Int, View>()
    /**
     * Holds the same types as type2view, in the order saveFieldList writes. applyConfig pairs each
     * index here with the new list, so both must stay aligned.
     */
    private val fieldList = ArrayList<Int>()

    private val appContext: Context = ctx.applicationContext
    private val coordConverter = UtmConverter()
    private val coordFormatter = MgrsConverter()

    /**
     * Holds views registered from outside through registerView. refreshValues updates them by
     * type, but getTypeOfView, getUnusedFields and the context menu never look at them.
     */
    private val extview2type = HashMap<View, Int>()
    /**
     * Gives each bound view its own Measure, which is passed as the unit argument to every
     * UnitFormatter call for that view; bindViews creates a fresh one per binding.
     */
    private val view2unit = HashMap<View, Measure>()

    /**
     * Cached values of the default preferences "pref_def_coord_format" and "pref_def_coord_ref".
     * init reads them and onSharedPreferenceChanged refreshes them, and loadCoordFormat builds
     * coordFormat from both.
     */
    private var coordFormatPref: String = "pref_def_coords_latlon"
    private var coordRefPref: String = "epsg:4326"

    val viewFactory = ViewFactory(inflater)

    /**
     * A value of -1 means no track. updateElevation reloads profile data only while trackId
     * differs from lastTrackId, so each new track id is loaded once.
     */
    private var trackId: Long = -1
    private var lastTrackId: Long = -1

    /**
     * Reused as the output object of coordConverter in updateLocationText, so no GridReference is
     * allocated on each refresh.
     */
    private val coordResult = GridReference()
    private val formatter: ProjTransformer by lazy { ProjTransformer.instance }
    /**
     * Maps each projected field type to its formatter. updateUnitText fills it when such a field
     * is styled, and updateProjectedCoords reads it.
     */
    private val typeFormatters = HashMap<Int, CoordinateFormatter>()

    /**
     * Lists every type that may be shown or offered in the dialogs. init builds it from a fixed
     * list and then appends any additional fields.
     */
    private val allFields: ArrayList<Int>

    // field types whose values can be reset through the tracking service
    private val unitFreeFields: List<Int>

    /**
     * Optional precomputed group lists. filterFields returns one of these only when no exclusion
     * set is given.
     */
    private var cachedDefaultFields: ArrayList<Int>? = null
    private var cachedCoordFields: ArrayList<Int>? = null
    private var cachedTrackFields: ArrayList<Int>? = null
    private var cachedPositionFields: ArrayList<Int>? = null
    private var fieldGroups: ArrayList<FieldGroup>? = null
    private var coordFormat: CoordinateFormatter? = null

    /**
     * Set whenever the shown list differs from what was last loaded or saved. saveFieldList writes
     * only while it is true and then clears it.
     */
    private var fieldsChanged = false

    /**
     * Source of every live value. Until setTrackingService is called, refreshFromService and
     * runServiceAction return without doing anything.
     */
    private var trackingService: TrackingService.TrackingBinder? = null
    private var trackingFlags: Int = 0
    private var speed = 0f
    private var maxSpeed = 0f
    private var totalDistance = 0.0
    private var tripDistance = 0f
    private var bearing = 0f
    private var orientation: Orientation? = null
    private var ascentValue = 0f
    private var descentValue = 0f
    private var acceleration = 0f
    private var lastLocation: Location? = null
    private var lastLongitude = 0.0
    private var lastLatitude = 0.0
    /**
     * True only during a refresh in which lastLocation is non-null and its position differs from
     * the one stored by the previous refresh. Position fields are redrawn only then.
     */
    private var locationValid: Boolean = false
    private var duration: Long = 0
    private var timeMoving: Long = 0

    private var hasNavigation = false
    private var hasTrackElevation = false
    /**
     * Created once from the first known location and reused after that. Later locations do not
     * rebuild it.
     */
    private var navCalc: SunTimes? = null
    private var destinationDistanceRaw = 0f
    private var destinationDistance: Measure? = null
    private var courseToDestination = 0f
    private var destinationName: String? = null
    private var averageSpeed = 0f
    private var elevationScale = 0f

    private var lapSpeed = 0f
    private var caloriesValue = 0f

    // one of the LocationProvider status constants
    private var gpsStatus = 0
    private var satelliteCount = 0
    private var routeInfo: LocationFix? = null

    /**
     * Returns a read-only wrapper around allFields, so it still shows fields added to allFields
     * later.
     */
    val allFieldTypes: Collection<Int>
        get() {
            return Collections.unmodifiableCollection(allFields)
        }

    /**
     * Preferences are read before any view is styled, because updateViewStyle builds the
     * coordinate formatter from them for type 23. allFields is also completed here, before any
     * dialog can use it.
     */
    init {
        coordFormatter.setSeparator(" ")
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        coordFormatPref =
            prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: coordFormatPref
        coordRefPref = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: coordRefPref
        prefs.registerOnSharedPreferenceChangeListener(this)

        allFields = arrayListOf(
            1, 2, 3, 22, 4, 23, 40, 41, 7, 8, 9, 28, 10, 33, 24, 26, 12, 14, 15, 16, 32, 19, 18,
            50, 51, 52, 71
        )
        unitFreeFields = listOf(2, 3, 4)

        /* Check if any specific fields should get added. */
        val addFields = MapAppSpecificsLoader.getSpecifics(ctx).getAdditionalFields()
        // Extra fields are appended after the built-in ones, so they come last in getUnusedFields.
        // A null or empty result leaves the list unchanged.
        if (addFields != null && addFields.size != 0) {
            for (field in addFields) allFields.add(field)
        }

        fieldList.clear()
        // The loaded list may be config.defaultFields itself, so copying it into fieldList keeps
        // later edits from changing the defaults.
        fieldList.addAll(loadFieldList(this.config))

        // May replace entries of config.views whose class does not fit the paired type.
        bindViews(this.config.views, fieldList)

        // Each bound view gets its label and style here. Live values only appear with the first
        // refreshValues call.
        for (type in type2view.keys) {
            type2view[type]?.let {
                updateView(it, type)
                bindOverflowClick(it)
            } ?: run {
                AppLog.d("No view found for type $type !!!")
            }
        }
    }

    /**
     * Builds the unit line of a projected field. It starts with the CRS unit text, then adds
     * "/epsg:" and the code string when one exists, or otherwise the datum name. For example, unit
     * "m" with code string c gives "m/epsg:c", and a datum d alone gives "d". On first use it also
     * registers the formatter for the type.
     */
    private fun updateUnitText(c: AbstractLabelView<*>, type: Int) {
        formatter.preload(type)
        if (!typeFormatters.containsKey(type)) {
            typeFormatters[type] = CoordFormatFactory.GenericProjFormatter(appContext, type)
        }
        val sb = StringBuilder()
        val formatterUnit = formatter.getUnitsForCrs(type)
        if (formatterUnit != null) {
            sb.append(formatterUnit)
        }

        val epsgCode = formatter.toCodeString(type)
        if (epsgCode != null) {
            if (sb.isNotEmpty()) {
                sb.append("/")
            }
            sb.append("epsg:").append(epsgCode)
        } else {
            val datumName = formatter.getDatumName(type)
            if (datumName != null) {
                if (sb.isNotEmpty()) {
                    sb.append("/")
                }
                sb.append(datumName)
            }
        }
        c.unitView?.text = sb.toString()
    }

    /**
     * Returns null whenever LocationFactory has no current location, even if navCalc already
     * exists. For that reason callers ignore the result and read navCalc directly.
     */
    private fun getSunTimes(): SunTimes? {
        return LocationFactory.getCurrentLocation(appContext)?.let {
            return@let lastKnownNavCalc(it)
        }
    }

    /**
     * Creates navCalc only when it is still null and a location is at hand. Otherwise it returns
     * the cached instance, or null.
     */
    private fun lastKnownNavCalc(loc: Location?): SunTimes? {
        if (navCalc == null && loc != null) {
            navCalc = SunTimes(loc)
        }
        return navCalc
    }

    /**
     * Holds the view's monitor while restyling it. SpeedometerView is checked first, so it only
     * gets its unit label. That label comes from formatting 0.0 through the view's Measure, and
     * only the unit part is used.
     */
    private fun updateView(view: View, type: Int) {
        synchronized(view) {
            when (view) {
                is SpeedometerView -> {
                    val measure = UnitFormatter.formatDistanceInUnit(0.0, view2unit[view])
                    view.setUnitLabel(measure.format(appContext))
                }

                else -> {
                    if (view is AbstractCLabel<*, *>) {
                        updateLabel(view, type)
                    }
                    if (view is AbstractLabelView<*>) {
                        updateViewStyle(view, type)
                    }
                }
            }
        }
    }

    /**
     * True only for types 2, 3 and 4, which are the ones runServiceAction can reset. An unbound
     * view yields -1 and so returns false.
     */
    private fun isSupportedView(v: View): Boolean {
        return isSpecialType(getTypeOfView(v))
    }

    /**
     * Offers every type in allFields that is not currently bound, sorted by its localized label.
     * The index the user picks maps back through the same sorted list.
     */
    private fun showFieldTypeDialog(v: View, item: MenuItem): Boolean {
        val b = AlertDialog.Builder(v.context)
        val usedType = getTypeOfView(v)
        b.setTitle(
            appContext.getString(
                R.string.replace_field_x,
                getFieldLabel(appContext, usedType)
            )
        )

        val unusedFields = getUnusedFields()
        val uLabels = ArrayList<FieldOption>()
        for (i in unusedFields.indices) {
            uLabels.add(FieldOption(getFieldLabel(appContext, unusedFields[i]), unusedFields[i]))
        }
        uLabels.sortWith(LabelComparator())
        val labelArr = Array<CharSequence>(uLabels.size) { uLabels[it].label }
        // Passing -1 preselects nothing. Picking an entry replaces the field at once and closes
        // the dialog.
        b.setSingleChoiceItems(labelArr, -1) { di, which -> applyFieldChoice(uLabels, usedType, di, which) }

        val dlg = b.create()
        dlg.show()

        return true
    }

    private fun applyFieldChoice(uLabels: ArrayList<FieldOption>, usedType: Int, di: DialogInterface, which: Int) {
        replaceFieldType(usedType, uLabels[which].type)
        di.dismiss()
    }

    /**
     * Runs the service reset for the view's type and always reports the click as handled.
     */
    private fun onCustomizeClick(v: View, item: MenuItem): Boolean {
        openMoreMenu(v)
        return true
    }

    /**
     * When a listener is set, the view must contain an ImageButton with id bt_more; otherwise the
     * lookup fails.
     */
    private fun bindOverflowClick(view: View) {
        overflowClickListener?.also {
            view.findViewById<ImageButton>(R.id.bt_more).setOnClickListener(it)
        }
    }

    /**
     * Puts the replacement at the same child index, with the same id, background and layout
     * params. It adds the replacement before removing the old view, so idx still points at the old
     * child. It throws if the old view's parent is not a ViewGroup. It swaps the same position in
     * config.views, and a view missing from that list leaves the list unchanged.
     */
    @Synchronized
    private fun replaceView(view: View, replacement: View) {
        val parent = view.parent
        val vg = parent as ViewGroup

        val idx = vg.indexOfChild(view)
        replacement.id = view.id
        replacement.background = view.background

        vg.addView(replacement, idx, view.layoutParams)
        vg.removeView(view)
        bindOverflowClick(replacement)
        synchronized(config.views) {
            val index = config.views.indexOf(view)
            if (index != -1) {
                config.views.removeAt(index)
                config.views.add(index, replacement)
            }
        }
    }

    /**
     * Resets the tracked value behind the view's type through the service; types other than 2, 3
     * and 4 do nothing.
     */
    private fun openMoreMenu(view: View) {
        runServiceAction(getTypeOfView(view))
    }

    /**
     * Labels with a bottom left text view show the location provider name (gps/network).
     */
    private fun setBottomLeftTextViewText(c: AbstractLabelView<*>, s: String = "") {
        val btmLeftView = c.bottomLeftIconView

        if (btmLeftView != null && btmLeftView is TextView) {
            btmLeftView.text = s
        }
    }

    /**
     * Shows the translated provider name of the fix in the bottom-left text view.
     */
    private fun setProviderText(c: AbstractLabelView<*>, location: Location) {
        setBottomLeftTextViewText(c, LocalizedStrings.translate(location.provider))
    }

    /**
     * Splits a "tm_fields" value such as "1;23;9;" into [1, 23, 9]; the trailing empty piece is
     * dropped. A value without any ';' is read as one field, an empty value gives an empty list,
     * and a non-numeric piece throws NumberFormatException.
     */
    private fun parseFieldList(fString: String?): ArrayList<Int> {
        val out = ArrayList<Int>()
        if (fString != null) {
            val strings =
                fString.split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
            for (s in strings) {
                out.add(Integer.parseInt(s))
            }
        }

        return out
    }

    // Field types are the numeric ids stored in the "tm_fields" preference.
    private fun updateFieldValue(type: Int, c: AbstractLabelView<*>) {
        // Each branch formats one value captured by refreshFromService. Types with no branch, such
        // as 16, 18, 19 and 22, leave the view untouched. The position-based branches (7, 8, 23,
        // 40, 41 and the projected types) write only when locationValid is true, so an unchanged
        // position keeps the previous text.
        when (type) {
            1 -> c.setValue(
                UnitFormatter.formatSpeedFull(speed.toDouble(), false, true, view2unit[c])
            )
            // A max speed of 0 or below shows "--" instead of a zero speed.
            2 -> if (maxSpeed > 0f) {
                c.setValue(
                    UnitFormatter.formatSpeedFull(maxSpeed.toDouble(), false, true, view2unit[c])
                )
            } else {
                c.setValue("--")
            }
            3 -> c.setValue(UnitFormatter.formatDistanceInUnit(totalDistance, view2unit[c]))
            4 -> c.setValue(UnitFormatter.formatAltitudeDiff(ascentValue.toDouble(), view2unit[c]))
            7 -> if (locationValid) {
                val altAccuracy = lastLocation
                if (null != altAccuracy) {
                    c.setValue(UnitFormatter.formatAccuracy(altAccuracy.accuracy, view2unit[c]))
                    setProviderText(c, altAccuracy)
                } else {
                    c.setValue("--")
                    setBottomLeftTextViewText(c)
                }
            }
            8 -> if (locationValid) {
                val loc = lastLocation
                if (null != loc) {
                    c.setValue(UnitFormatter.formatAltitude(loc.altitude, view2unit[c]))
                    setProviderText(c, loc)
                } else {
                    c.setValue("--")
                    setBottomLeftTextViewText(c)
                }
            }
            9 -> c.setValue(UnitFormatter.formatCourse(bearing))
            // A duration of -1 is shown as "--".
            10 -> if (duration != -1L) {
                c.setValue(UnitFormatter.formatElapsedTime(duration, view2unit[c]))
            } else {
                c.setValue("--")
            }
            12 -> c.setValue(destinationName ?: "--")
            14 -> {
                val distance = destinationDistance
                if (distance != null) {
                    c.setValue(distance)
                } else {
                    c.setValue("--")
                }
            }
            15 -> {
                val bearing = UnitFormatter.formatBearing(
                    courseToDestination,
                    view2unit[c]
                )
                // A degree bearing is written as text that includes its number and unit. Any other
                // unit is passed on as the Measure itself.
                if (Measure.MeasureUnit.DEGREES == bearing.getUnit()) {
                    c.setValue(bearing.formatWithValue(appContext))
                } else {
                    c.setValue(bearing)
                }
            }
            21 -> c.setValue(UnitFormatter.formatAcceleration(acceleration, view2unit[c]))
            23 -> if (locationValid) updateCoordinates(c)
            24 -> c.setValue(UnitFormatter.formatAltitudeDiff(descentValue.toDouble(), view2unit[c]))
            26 -> c.setValue(
                UnitFormatter.formatDistanceInUnit(tripDistance.toDouble(), view2unit[c])
            )
            28 -> c.setValue(UnitFormatter.getCompassPoint(bearing))
            32 -> c.setValue(
                UnitFormatter.formatDistanceSettings(averageSpeed.toDouble(), false, view2unit[c])
            )
            33 -> {
                val currentLoc = lastLocation
                if (null != currentLoc) {
                    // The age is now minus the fix time, clamped at 0. A fix stamped 2000 ms ahead
                    // of the device clock therefore shows 0 rather than a negative time.
                    val delta = max(System.currentTimeMillis() - currentLoc.time, 0L)
                    c.setValue(UnitFormatter.formatElapsedTime(delta, view2unit[c]))
                    setBottomLeftTextViewText(
                        c,
                        LocalizedStrings.translate(currentLoc.provider)
                    )
                } else {
                    c.setValue("--")
                    setBottomLeftTextViewText(c)
                }
            }
            40 -> if (locationValid) updateLocationText(c)
            41 -> if (locationValid) updateCoordText(c)
            50 -> {
                // Sun times are built from lastLocation on demand. If lastLocation is also null,
                // nothing is set and the label keeps its text. The same applies to types 51 and
                // 52.
                if (null == navCalc) {
                    lastKnownNavCalc(lastLocation)
                }
                navCalc?.run {
                    c.setValue(formatSunrise())
                }
            }
            51 -> {
                if (null == navCalc) {
                    lastKnownNavCalc(lastLocation)
                }
                navCalc?.run {
                    c.setValue(formatSunset())
                }
            }
            52 -> {
                if (null == navCalc) {
                    lastKnownNavCalc(lastLocation)
                }
                navCalc?.run { updateCourseText(c, this) }
            }
            // ETA and ETR show a value only when routeInfo exists and is flagged isMocked; in
            // every other case they show "--".
            56 -> run {
                routeInfo?.also {
                    if (it.isMocked) c.setValue(UnitFormatter.formatTimeMoment(it.time, view2unit[c]))
                    else c.setValue("--")
                } ?: c.setValue("--")
            }
            57 -> run {
                routeInfo?.also {
                    if (it.isMocked) c.setValue(
                        UnitFormatter.formatElapsedTime(
                            it.elapsedTime, view2unit[c]
                        )
                    )
                    else c.setValue("--")
                } ?: c.setValue("--")
            }
            58 -> if (timeMoving > 0) {
                c.setValue(UnitFormatter.formatElapsedTime(timeMoving, view2unit[c]))
            } else {
                c.setValue("--")
            }
            // Watts and calories are rounded to whole numbers, so 152.6 shows as "153".
            60 -> {
                c.setValue(lapSpeed.roundToInt().toString())
            }
            61 -> {
                c.setValue(caloriesValue.roundToInt().toString())
            }
            62 -> {
                c.setValue(gpsStatusText(gpsStatus))
            }
            63 -> {
                c.setValue(satelliteCount.toString())
            }
            70 -> {
                c.setValue(
                    UnitFormatter.formatTimeMoment(
                        System.currentTimeMillis(), view2unit[c]
                    )
                )
            }
            // Shows the time of the last fix, or "--" when no location has been received.
            71 ->
                lastLocation?.apply {
                    c.setValue(
                        UnitFormatter.formatTimeMoment(
                            time, view2unit[c]
                        )
                    )
                } ?: c.setValue("--")

            // Projected types use the per-type formatter that updateUnitText registered while
            // styling the view.
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 ->
                if (locationValid) updateProjectedCoords(c, type)
        }
    }

    /**
     * While track elevation is flagged, the profile data is loaded once for each new track id. The
     * data is set only when the route exists and isHidden: it uses the contour when isEnabled,
     * otherwise the route points. lastTrackId is updated before loading, so a failed load is not
     * retried for the same id. A reload pass returns before moving the cursor, so the cursor
     * follows from the next refresh on.
     */
    private fun updateElevation(view: ElevationProfileView) {
        if (hasTrackElevation) {
            if (trackId != -1L && trackId != lastTrackId) {
                lastTrackId = trackId
                val db = RouteStore.getInstance(appContext)
                val routeInfo = db.getRouteInfo(trackId)
                if (routeInfo != null && routeInfo.isHidden) {
                    var points: ArrayList<GeoPoint>? = null
                    if (routeInfo.isEnabled) {
                        points = db.getContour(trackId)
                    } else {
                        points = db.getRoutePoints(trackId)
                    }
                    if (points != null) {
                        view.setData(points, null)
                    }
                }
                return
            }
        }

        view.updateCursor(appContext, elevationScale.toDouble())
        view.invalidate()
    }

    /**
     * With navigation on, the course and distance to the destination are drawn. refreshFromService
     * sets destinationDistance whenever hasNavigation becomes true, so this assumes it ran first.
     * Orientation is applied only when the compass is not in mil mode and some tracking flag is
     * set. An explicit redraw follows only when no destination is shown.
     */
    private fun updateDestination(k: CompassController) {
        if (hasNavigation) {
            k.setCourseToDestination(courseToDestination)
            k.setDistanceLabel(destinationDistance!!)
            k.setDestinationEnabled(true)
        } else {
            k.setDestinationEnabled(false)
            (k as View).invalidate()
        }

        if (!k.isMilMode() && trackingFlags != 0) {
            val orientation = orientation
            if (orientation != null) {
                k.setOrientation(orientation)
                if (!k.hasDestination()) {
                    (k as View).invalidate()
                }
            }
        }
    }

    private fun updateCoordinates(c: AbstractLabelView<*>) {
        val loc = lastLocation
        if (null != loc) {
            // If no formatter has been loaded, null is passed as the value.
            c.setValue(coordFormat?.formatLocation(loc))
            setProviderText(c, loc)
        } else {
            c.setValue("--")
            setBottomLeftTextViewText(c)
        }
    }

    /**
     * Empty lists are skipped, and entries are sorted by label. getFieldGroups creates fieldGroups
     * before calling this.
     */
    private fun addFieldGroup(name: String, fields: ArrayList<Int>) {
        if (fields.size > 0) {
            val entries = FieldLabels.buildEntries(appContext, fields)
            entries.sortWith(LabelComparator())
            fieldGroups?.add(FieldGroup(name, entries))
        }
    }

    /**
     * Does nothing until coordFormat exists, which happens once a type 23 view has been styled. It
     * locks the current formatter while replacing it and redraws the type 23 view, if one is
     * bound.
     */
    private fun refreshCoordFormat() {
        coordFormat?.also {
            synchronized(it) {
                type2view[23]?.also { view ->
                    val label = view as AbstractLabelView<*>
                    loadCoordFormat(label)
                    updateCoordinates(label)
                }
            }
        }
    }

    /**
     * Pairs views and types by index up to the shorter list, so 5 views with 3 types binds only
     * the first 3 views. A view whose class does not fit its type is replaced, both in the views
     * list and on screen. If a type appears twice, the later index wins in type2view.
     */
    private fun bindViews(views: ArrayList<View>, fieldTypes: ArrayList<Int>) {
        type2view.clear()

        val maxItems = min(views.size, fieldTypes.size)
        for (idx in 0 until maxItems) {
            val type = fieldTypes[idx]
            var view = views[idx]
            if (viewFactory.getViewClass(type) != view.javaClass) {
                val rView = viewFactory.createView(appContext, type)
                views[idx] = rView
                replaceView(view, rView)
                view = rView
            }

            type2view[type] = view
            view2unit[view] = Measure()
        }
    }

    private fun updateCoordText(c: AbstractLabelView<*>) {
        val loc = lastLocation
        if (null != loc) {
            try {
                // coordFormatter uses " " as its separator (set in init). An
                // IllegalArgumentException from the conversion shows the localized "conversion
                // failed" text instead.
                val coordText = coordFormatter.format(loc.latitude, loc.longitude)
                c.setValue(coordText)
                setProviderText(c, loc)
            } catch (e: IllegalArgumentException) {
                c.setValue(appContext.getString(R.string.conversion_failed))
            }

        } else {
            c.setValue("--")
            setBottomLeftTextViewText(c)
        }
    }

    private fun updateProjectedCoords(c: AbstractLabelView<*>, type: Int) {
        val loc = lastLocation
        if (null != loc) {
            try {
                val formatter = typeFormatters[type]
                val coordText = formatter?.formatLocation(loc, "\n") ?: "--"
                c.setValue(coordText)
                setProviderText(c, loc)
            } catch (e: IllegalArgumentException) {
                // A failed projection shows the exception message as the value.
                c.setValue(e.getMessageOrDefault())
            }

        } else {
            c.setValue("--")
            setBottomLeftTextViewText(c)
        }
    }

    private fun updateSpeedView(m: SpeedometerView) {
        // The speed is converted before it reaches the gauge, and the redraw is requested at once.
        m.setSpeed(UnitFormatter.convertSpeed(speed.toDouble()))
        m.invalidate()
    }

    private fun updateCourseText(c: AbstractLabelView<*>, n: SunTimes) {
        // Two lines: an up arrow with the sunrise time, then a down arrow with the sunset time.
        c.setValue("↑ ${n.formatSunrise()}" + "\n" + "↓ ${n.formatSunset()}")
    }

    private fun updateLocationText(c: AbstractLabelView<*>) {
        val loc = lastLocation
        if (null != loc) {
            try {
                coordConverter.convertLocation(loc, coordResult)
                val sb = StringBuilder()
                // Produces "longZone latZone easting" on the first line and northing on the
                // second, both rounded to whole numbers. An easting of 500123.6, for example,
                // shows as 500124.
                sb.append(coordResult.longZone).append(" ").append(coordResult.latZone).append(" ")
                    .append(coordResult.easting.roundToInt()).append("\n")
                sb.append(coordResult.northing.roundToInt())
                c.setValue(sb.toString())
                setProviderText(c, loc)
            } catch (e: IllegalArgumentException) {
                c.setValue(appContext.getString(R.string.conversion_failed))
            }

        } else {
            c.setValue("--")
            setBottomLeftTextViewText(c)
        }
    }

    private class LabelComparator : Comparator<FieldOption> {
        /**
         * Uses String.compareTo, so ordering is case-sensitive by character code, not by locale.
         */
        override fun compare(lt1: FieldOption, lt2: FieldOption): Int {
            return lt1.label.compareTo(lt2.label)
        }
    }

    /**
     * Keeps each label with its type, so sorting by label does not lose the type that a choice
     * maps to.
     */
    class FieldOption(val label: String, val type: Int)

    companion object FieldLabels {
        private fun buildEntries(ctx: Context, tmFields: ArrayList<Int>): ArrayList<FieldOption> {
            val size = tmFields.size
            val out = ArrayList<FieldOption>()
            for (i in 0 until size) {
                val fieldType = tmFields[i]
                out.add(FieldOption(getFieldLabel(ctx, fieldType), fieldType))
            }
            return out
        }

        /**
         * Unknown types get the localized "unknown" string. Types 24 and 26 append the localized
         * track word in parentheses, and some labels are fixed English text.
         */
        fun getFieldLabel(ctx: Context, type: Int): String {
            return when (type) {
                1 -> ctx.getString(R.string.speed)
                2 -> ctx.getString(R.string.max_speed)
                3 -> ctx.getString(R.string.distance)
                4 -> ctx.getString(R.string.ascent)
                5 -> ctx.getString(R.string.avg_speed)
                6 -> ctx.getString(R.string.max_altitude)
                7 -> ctx.getString(R.string.accuracy)
                8 -> ctx.getString(R.string.altitude)
                9 -> ctx.getString(R.string.bearing)
                10 -> ctx.getString(R.string.duration)
                12 -> ctx.getString(R.string.waypoint)
                14 -> ctx.getString(R.string.distance_to_destination)
                15 -> ctx.getString(R.string.bearing_to_destination)
                16 -> ctx.getString(R.string.destination_coordinates)
                18 -> ctx.getString(R.string.compass)
                19 -> ctx.getString(R.string.compass_rose)
                20 -> ctx.getString(R.string.pace)
                21 -> ctx.getString(R.string.acceleration)
                22 -> ctx.getString(R.string.speedometer)
                23 -> ctx.getString(R.string.position)
                24 -> " (${ctx.getString(R.string.track)})".let {
                    ctx.getString(R.string.descent) + it
                }
                26 -> ctx.getString(R.string.distance) + " (${ctx.getString(R.string.track)})"
                28 -> ctx.getString(R.string.compass_direction)
                32 -> ctx.getString(R.string.remaining_distance)
                33 -> ctx.getString(R.string.location_age)
                40 -> ctx.getString(R.string.utm)
                41 -> ctx.getString(R.string.mgrs)
                50 -> ctx.getString(R.string.sunrise)
                51 -> ctx.getString(R.string.sunset)
                52 -> ctx.getString(R.string.sunrise_sunset)
                55 -> ctx.getString(R.string.route_progress)
                56 -> "ETA"
                57 -> "ETR"
                58 -> ctx.getString(R.string.time_moving)
                60 -> "Watts"
                61 -> "Calories"
                62 -> "GPS Status"
                63 -> "#Sat"
                64 -> ctx.getString(R.string.gps_signal)
                70 -> ctx.getString(R.string.time)
                71 -> ctx.getString(R.string.time_of_fix)
                2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 ->
                    ProjTransformer.instance.getDisplayName(ctx, type)
                else -> ctx.getString(R.string.unknown)
            }
        }
    }

    /**
     * A named group of sorted field options, as returned by getFieldGroups.
     */
    class FieldGroup(val name: String, val tmFields: ArrayList<FieldOption>)

    /**
     * Reads "tm_fields" from the config's own private preference file. A missing key returns
     * config.defaultFields itself, not a copy.
     */
    private fun loadFieldList(config: FieldConfig): ArrayList<Int> {
        val prefs = getPrefs(config)
        val fString = prefs.getString("tm_fields", null) ?: return config.defaultFields
        return parseFieldList(fString)
    }

    /**
     * Returns the live key set of type2view, which changes as fields are replaced.
     */
    fun getRouteTypes(): Set<Int> {
        return type2view.keys
    }

    /**
     * Common-group candidates in this array order, minus types not in allFields and minus the
     * excluded ones.
     */
    private fun getFilteredFields(exclude: Set<Int>?): ArrayList<Int> {
        return filterFields(
            cachedDefaultFields,
            intArrayOf(7, 8, 9, 28, 19, 18, 4, 1, 3, 22, 33, 71, 50, 51, 52),
            exclude
        )
    }

    private fun getCoordFields(exclude: Set<Int>?): ArrayList<Int> {
        return filterFields(
            cachedCoordFields, intArrayOf(
                23, 41, 40, 100000, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832,
                27700, 28992
            ), exclude
        )
    }

    private fun getTrackFields(exclude: Set<Int>?): ArrayList<Int> {
        return filterFields(
            cachedTrackFields,
            intArrayOf(2, 26, 10, 24),
            exclude
        )
    }

    private fun getPositionFields(exclude: Set<Int>?): ArrayList<Int> {
        return filterFields(
            cachedPositionFields, intArrayOf(14, 15, 16, 12, 31, 32, 30), exclude
        )
    }

    /**
     * The cache is used only when it is present and no exclusion set is given; any exclusion set
     * forces a fresh filter.
     */
    private fun filterFields(
        cache: ArrayList<Int>?,
        fields: IntArray,
        exclude: Set<Int>?
    ): ArrayList<Int> {
        return if (cache == null || exclude != null) {
            filterAllowed(fields, exclude)
        } else {
            cache
        }
    }

    /**
     * Keeps the array order. With [23, 41, 40] and 41 excluded, the result is [23, 40], provided
     * both are in allFields.
     */
    private fun filterAllowed(fields: IntArray, exclude: Set<Int>?): ArrayList<Int> {
        val filtered = ArrayList<Int>()
        for (field in fields) {
            if (allFields.contains(field) && (exclude == null || !exclude.contains(field))) {
                filtered.add(field)
            }
        }
        return filtered
    }

    /**
     * Gives English text for the three LocationProvider constants and the localized "unknown"
     * string for anything else.
     */
    private fun gpsStatusText(providerStatus: Int): String {
        return when (providerStatus) {
            LocationProvider.OUT_OF_SERVICE -> "Out of service"
            LocationProvider.TEMPORARILY_UNAVAILABLE -> "Unavailable"
            LocationProvider.AVAILABLE -> "Available"
            else -> appContext.getString(R.string.unknown)
        }
    }

    private fun getPrefs(config: FieldConfig): SharedPreferences {
        return appContext.getSharedPreferences(config.prefsName, Context.MODE_PRIVATE)
    }

    /**
     * Returns allFields in order minus the bound types. Externally registered views do not count
     * as used.
     */
    private fun getUnusedFields(): ArrayList<Int> {
        val fields = ArrayList<Int>()
        val used = type2view.keys

        for (field in allFields) {
            if (!used.contains(field)) {
                fields.add(field)
            }
        }

        return fields
    }

    /**
     * Copies the binder state into fields. The destination values, the average and the track id
     * are read only when the flag test on 1536 passes, and the track id only when the test on 1024
     * passes; otherwise they keep their last values. A RemoteException partway through is logged,
     * and the fields copied before it stay updated.
     */
    private fun refreshFromService() {
        try {
            trackingService?.also { binder ->
                trackingFlags = binder.state
                speed = binder.currentSpeed
                maxSpeed = binder.initialMaxSpeed
                totalDistance = binder.averageSpeedValue.toDouble()
                tripDistance = binder.distanceTrack
                bearing = binder.azimuth
                orientation = binder.averageSpeeds
                ascentValue = binder.ascent
                descentValue = binder.descent
                acceleration = binder.acceleration
                lastLocation = binder.lastLocation
                duration = binder.trackTime
                timeMoving = binder.movingTime

                hasNavigation = BitFlags.hasFlag(trackingFlags, 1536)

                if (hasNavigation) {
                    destinationDistanceRaw = binder.targetDistance
                    courseToDestination = binder.bearingToTarget
                    destinationName = binder.routeName
                    destinationDistance =
                        UnitFormatter.formatDistanceSettings(destinationDistanceRaw.toDouble(), false, null)
                    averageSpeed = binder.distanceToTarget

                    hasTrackElevation = BitFlags.hasFlag(trackingFlags, 1024)
                    if (hasTrackElevation) {
                        trackId = binder.routeId
                        elevationScale = binder.trackLengthValue
                    }
                }
            }
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }
    }

    private fun updateLabel(a: AbstractCLabel<*, *>, type: Int) {
        // Types 18 and 19 show the compass unit label. Types 18, 19, 22 and 64 get an empty title.
        if (type == 18 || type == 19) {
            a.unitView?.text = CompassSensor.getUnitLabel(appContext, UnitFormatter.getCompassUnitId())
        }
        val label = if (type != 18 && type != 19 && type != 22 && type != 64) getFieldLabel(appContext, type) else ""
        a.labelView.text = label
    }

    /**
     * Resets the view: clears the unit, sets a bold value, applies the text mode and shows "--",
     * then adds type-specific unit text and an initial value. The value view must be an
     * AdjustingTextView. Text mode 0 wraps, mode 1 stays on one line with a middle ellipsis, and
     * other modes keep the current scrolling.
     */
    private fun updateViewStyle(c: AbstractLabelView<*>, type: Int) {
        val unitView = c.unitView
        unitView?.text = ""
        val valueView: TextView = c.valueView as AdjustingTextView
        valueView.typeface = Typeface.DEFAULT_BOLD
        when (viewFactory.getTextMode(type)) {
            0 -> valueView.setHorizontallyScrolling(false)
            1 -> {
                valueView.ellipsize = TextUtils.TruncateAt.MIDDLE
                valueView.setHorizontallyScrolling(true)
            }
        }
        valueView.text = "--"
        when (type) {
            8 -> c.unitView?.text = LocalizedStrings.translate("gps")
            10 -> {
                unitView?.text = appContext.getString(R.string.unit_time)
                c.setTypicalValueViewTextLength(5)
            }
            23 -> {
                loadCoordFormat(c)
                updateCoordinates(c)
            }
            33 -> unitView?.text = appContext.getString(R.string.unit_time)
            40 -> {
                c.unitView?.text = "m/WGS84"
                updateLocationText(c)
            }
            41 -> {
                c.unitView?.text = "m/WGS84"
                updateCoordText(c)
            }
            50 -> {
                unitView?.text = appContext.getString(R.string.unit_local_time)
                if (navCalc == null) {
                    getSunTimes()
                }
                navCalc?.let { valueView.text = it.formatSunrise() }
            }
            51 -> {
                unitView?.text = appContext.getString(R.string.unit_local_time)
                if (navCalc == null) {
                    getSunTimes()
                }
                navCalc?.let { valueView.text = it.formatSunset() }
            }
            56, 57, 58 -> unitView?.text = appContext.getString(R.string.unit_time)
            60 -> c.unitView?.text = "Watt"
            61 -> c.unitView?.text = "Cals"
            63 -> c.unitView?.text = "#"
            70 -> unitView?.text = appContext.getString(R.string.unit_time)
            71 -> unitView?.text = appContext.getString(R.string.unit_time)
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 -> {
                try {
                    // updateUnitText registers the type's formatter, so it must run before
                    // updateProjectedCoords reads it.
                    updateUnitText(c, type)
                    updateProjectedCoords(c, type)
                } catch (e: IllegalAccessException) {
                    AppLog.logError(e)
                } catch (e: InstantiationException) {
                    AppLog.logError(e)
                }
            }
        }
    }

    /**
     * The formatter may be null. In that case the unit text stays unchanged and updateCoordinates
     * later passes null as the value.
     */
    private fun loadCoordFormat(c: AbstractLabelView<*>) {
        val fmt = CoordFormatFactory.createFormatter(appContext, coordFormatPref, coordRefPref)
        coordFormat = fmt
        if (fmt != null) {
            val unitLabel = fmt.getCoordinateUnit(appContext)
            if (unitLabel != null) {
                c.unitView?.text = unitLabel
            }
        }
    }

    fun isSpecialType(type: Int): Boolean {
        return unitFreeFields.contains(type)
    }

    /**
     * The view is updated on every refresh until unregisterView removes it. Registering the same
     * view again only changes its type.
     */
    fun registerView(view: View, fieldType: Int) {
        synchronized(extview2type) {
            extview2type[view] = fieldType
        }
    }

    /**
     * Replacing a type with itself does nothing. If usedType is not in fieldList, the layout is
     * unchanged but values are still refreshed and the list is marked changed. The old view is
     * reused when its class fits the new type.
     */
    @Synchronized
    fun replaceFieldType(usedType: Int, newType: Int) {
        if (usedType == newType) return
        val idx = fieldList.indexOf(usedType)
        if (idx != -1) {
            fieldList[idx] = newType
            val view = type2view.remove(usedType)
            if (view != null) {
                val className = viewFactory.getViewClass(newType)
                if (view.javaClass == className) {
                    type2view[newType] = view
                    updateView(view, newType)
                } else {
                    val rView = viewFactory.createView(appContext, newType)
                    replaceView(view, rView)
                    type2view[newType] = rView
                    updateView(rView, newType)
                }
            } else {
                AppLog.d("the used view was null !!!")
            }
        }
        refreshValues()
        fieldsChanged = true
    }

    /**
     * Maps types 2, 3 and 4 to reset codes 4, 1 and 8. Other types are ignored, and so is every
     * call made before a binder is set.
     */
    fun runServiceAction(type: Int) {
        val binder = trackingService ?: return
        try {
            when (type) {
                2 -> binder.resetValues(4)
                3 -> binder.resetValues(1)
                4 -> binder.resetValues(8)
            }
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }
    }

    /**
     * Resets to the config defaults. It is skipped when the defaults are empty or fewer than the
     * views; with 4 views and 3 defaults, nothing changes. Defaults beyond the number of views
     * stay in fieldList but get no view.
     */
    @Synchronized
    fun reloadFields() {
        val views = config.views
        val fieldTypes = config.defaultFields

        if (fieldTypes.isEmpty() || fieldTypes.size < views.size) return

        fieldList.clear()
        fieldList.addAll(fieldTypes)

        bindViews(views, fieldTypes)
        for ((type, view) in type2view) {
            updateView(view, type)
        }

        fieldsChanged = true
    }

    /** Adds a view for [type] after the last bound view, in its parent; a shown type is skipped. */
    @Synchronized
    fun addDatafield(type: Int) {
        if (fieldList.contains(type)) return
        val last = type2view.values.lastOrNull() ?: return
        val vg = last.parent as? ViewGroup ?: return
        val v = viewFactory.createView(appContext, type)
        // addView without an index makes the new view the parent's last child, using the last
        // bound view's layout params.
        vg.addView(v, last.layoutParams)
        bindOverflowClick(v)
        synchronized(config.views) { config.views.add(v) }
        fieldList.add(type)
        type2view[type] = v
        updateView(v, type)
        fieldsChanged = true
    }

    /**
     * The argument is unused; every track change triggers a full refresh.
     */
    fun onTrackChanged(i: Int) {
        refreshValues()
    }

    /**
     * Requires the new list to have as many entries as there are bound views, and throws otherwise
     * with nothing changed. The old list is saved to the old file before this.config is replaced,
     * and only when the file differs. Each index pair then either keeps, reuses or replaces its
     * view.
     */
    @Synchronized
    fun applyConfig(config: FieldConfig) {
        val newFields = loadFieldList(config)
        val oldFields = type2view.keys
        if (oldFields.size != newFields.size) {
            val msg =
                "The given configuration does not have the same amount of views (${oldFields.size} != ${newFields.size})!"
            throw IllegalArgumentException(msg)
        } else {
            if (config.prefsName != this.config.prefsName) {
                saveFieldList()
            }

            val size = newFields.size
            val reassignedViews = LinkedHashMap<Int, View>()
            for (idx in 0 until size) {
                val oldType = fieldList[idx]
                val newType = newFields[idx]
                val view = type2view.remove(oldType)

                if (oldType != newType) {
                    val className = viewFactory.getViewClass(newType)

                    // The old type must have a bound view at this point.
                    if (view!!.javaClass == className) {
                        reassignedViews[newType] = view
                        updateView(view, newType)
                    } else {
                        val rView = viewFactory.createView(appContext, newType)
                        replaceView(view, rView)
                        reassignedViews[newType] = rView
                        updateView(rView, newType)
                    }
                } else {
                    if (view != null) {
                        reassignedViews[newType] = view
                    }
                }
            }

            fieldList.clear()
            fieldList.addAll(newFields)

            // The map is replaced as a whole, so its order follows the new list. fieldsChanged is
            // then cleared because the new list matches what its file holds.
            type2view = reassignedViews

            this.config = config

            fieldsChanged = false
        }
    }

    fun setTrackingService(binder: TrackingService.TrackingBinder) {
        trackingService = binder
    }

    /**
     * Joins the types with ";" and no trailing separator, so [1, 23, 9] is written as "1;23;9",
     * which parseFieldList reads back. An empty list writes "", which reads back as an empty list.
     * apply() writes in the background.
     */
    fun saveFieldList() {
        if (!fieldsChanged) return
        val prefs = getPrefs(config)
        val sb = StringBuilder()

        val size = fieldList.size
        for ((idx, fieldType) in fieldList.withIndex()) {
            sb.append(fieldType.toString())
            if (idx < size - 1) {
                sb.append(";")
            }
        }

        val editor = prefs.edit()
        editor.putString("tm_fields", sb.toString())
        editor.apply()
        fieldsChanged = false
    }

    fun unregisterView(view: View) {
        synchronized(extview2type) {
            extview2type.remove(view)
        }
    }

    fun getConfig() = config

    /**
     * The groups are rebuilt when none exist yet or when used fields are excluded; otherwise the
     * cached list is returned. A filtered result therefore stays cached and is also returned by
     * later calls that pass false. The order is common, track, navigation/route, then coordinates.
     */
    fun getFieldGroups(ctx: Context, excludingUsedFields: Boolean): ArrayList<FieldGroup> {
        if (fieldGroups == null || excludingUsedFields) {
            fieldGroups = ArrayList()
            val routeTypes = if (excludingUsedFields) getRouteTypes() else null
            addFieldGroup(ctx.getString(R.string.prefs_cat_common), getFilteredFields(routeTypes))
            addFieldGroup(ctx.getString(R.string.track_record), getTrackFields(routeTypes))
            addFieldGroup(
                "${ctx.getString(R.string.navigation)} / ${ctx.getString(R.string.route)}",
                getPositionFields(routeTypes)
            )
            addFieldGroup(ctx.getString(R.string.coordinates), getCoordFields(routeTypes))
        }
        return fieldGroups!!
    }

    /**
     * The order is: pull from the service, decide locationValid, update bound views, update
     * external views, then store the position. A RemoteException from one view is logged, and the
     * remaining views are still updated.
     */
    fun refreshValues() {
        refreshFromService()

        val loc = lastLocation

        // The stored position starts at 0.0/0.0, so a first fix exactly there counts as unchanged.
        // If the previous refresh stored 52.1/4.3 and the new fix is at the same point, this is
        // false and the position fields keep their text.
        locationValid =
            loc != null && (loc.latitude != lastLatitude || loc.longitude != lastLongitude)

        for ((type, view) in type2view) {
            try {
                updateViewValue(type, view)
            } catch (e: RemoteException) {
                AppLog.logError(e)
            }
        }

        if (extview2type.isNotEmpty()) {
            for ((v, type) in extview2type) {
                try {
                    updateViewValue(type, v)
                } catch (e: RemoteException) {
                    AppLog.logError(e)
                }
            }
        }

        // The position is stored only after the views are drawn, so the next refresh compares
        // against this one.
        if (loc != null && locationValid) {
            lastLongitude = loc.longitude
            lastLatitude = loc.latitude
        }
    }

    /**
     * Label views are checked first. Composite labels dispatch on their inner value view, a bare
     * speedometer or compass is updated directly, and any other view is only invalidated.
     */
    protected fun updateViewValue(type: Int, v: View) {
        if (v is AbstractLabelView<*>) {
            updateFieldValue(type, v)
        } else if (v is AbstractCLabel<*, *>) {
            when (val iView = v.valueView) {
                is CompassController -> updateDestination(iView)
                is SpeedometerView -> updateSpeedView(iView)
                is ElevationProfileView -> updateElevation(iView)
            }
        } else if (v is SpeedometerView) {
            updateSpeedView(v)
        } else if (v is CompassController) {
            updateDestination(v)
        } else {
            v.invalidate()
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        // The "change field" item is always added. The "reset value" item appears only for
        // resettable types, and both handlers report the click as handled.
        menu.add(
            0,
            349892,
            0,
            StringUtils.getStringWithSuffix(appContext, R.string.change_field, "…")
        ).setOnMenuItemClickListener { showFieldTypeDialog(v, it) }

        if (isSupportedView(v)) {
            menu.add(0, 349893, 0, R.string.reset_value)
                .setOnMenuItemClickListener { onCustomizeClick(v, it) }
        }
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        when (key) {
            "pref_def_coord_format" -> {
                // A null value returns at once and keeps the cached preference.
                coordFormatPref = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: return
                refreshCoordFormat()
            }
            "pref_def_coord_ref" -> {
                coordRefPref = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: return
                refreshCoordFormat()
            }

            "cb_units_compass_list" -> {
                // Defaults to unit id 10. A non-numeric stored value throws NumberFormatException.
                // Only bound views of types 19, 18 and 15 that are AbstractCLabel get the new
                // label.
                val unitId = prefs.getString(key, "10")?.let { Integer.parseInt(it) } ?: 10
                val ids = arrayListOf(19, 18, 15)

                for (orientationFieldId in ids) {
                    val view = type2view[orientationFieldId]
                    if (view != null && view is AbstractCLabel<*, *>) {
                        view.unitView?.text = CompassSensor.getUnitLabel(appContext, unitId)
                    }
                }
            }
        }
    }

    /**
     * Scans the bound views in display order and returns -1 for a view that is not bound,
     * including externally registered ones.
     */
    fun getTypeOfView(view: View): Int {
        for ((key, value) in type2view) {
            if (value == view) {
                return key
            }
        }
        return -1
    }
}
