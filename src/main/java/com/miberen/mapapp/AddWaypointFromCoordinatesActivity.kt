/*
 * Lets the user enter a position in one of several notations, converts it to latitude and
 * longitude, previews it, and saves it as a new waypoint or as the new position of an existing
 * one. The notations are decimal or degree lat/lon, UTM, MGRS, projected EPSG systems and an
 * optional input plugin. onCreate builds the format list, wires the fields, applies the stored
 * default format and reference system, and then reads the intent extras. The parse button, or Done
 * on the keyboard, runs validateInput, parseCurrentInput and then parseCoordAsync. parseCoordAsync
 * parses off the main thread, stores the point in coord, shows the result and starts the address
 * and altitude lookups. The parse button's selected state marks that the fields still match coord;
 * any edit or toggle touch clears it, so the next press parses again instead of saving. Switching
 * the format or the reference system refills the fields from coord.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.ImageViewWRecycle
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import coordplugin.CoordInputPlugin
import coordplugin.CoordInputPluginQuery
import coordplugin.CoordInputPluginParseResultHandler
import coordplugin.ParseResult
import app.dialog.AlertDialogFragment
import app.dialog.EnterMultiTextDialogFragment
import geocode.NominatimReverseGeocoder.AddressFormatter
import geocode.ReverseGeocodingHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.WaypointStore
import org.json.JSONException
import org.json.JSONObject
import provider.MatchingCriteria
import app.track.Waypoint
import app.geo.AppLog
import app.geo.CoordType
import app.geo.CoordType.CoordFormat
import app.geo.CoordTypes
import app.geo.Coordinate
import app.geo.DialogHelper
import app.geo.GridReference
import app.geo.LocationFactory
import app.geo.MgrsConverter
import app.geo.NetworkUtils
import app.geo.ScreenUtils
import app.geo.UnitFormatter
import app.geo.UtmConverter
import app.geo.ViewAnimations
import app.geo.getErrorMessage
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.floor

/**
 * Activity for adding a waypoint from coordinates entered in one of several coordinate formats.
 */
class AddWaypointFromCoordinatesActivity : AppCompatActivity(),
    TextView.OnEditorActionListener,
    TextWatcher,
    AlertDialogFragment.Callback,
    EnterMultiTextDialogFragment.EnterMultiTextListener {

    /**
     * Holder of lat, lon, description (and more) to handle and transport coordinates inside this class.
     */
    internal class CoordPoint(val latitude: Double, val longitude: Double) : Parcelable {
        /**
         * New points start with this fixed name until a parser assigns the format or
         * reference-system label. Points coming from a plugin keep it.
         */
        var name: String? = "Default_GPS"
        var description: String? = null
        /**
         * Cached text from getDistanceLabel. It is not written to the parcel, so a restored point
         * computes it again.
         */
        private var distanceLabel: String? = null

        /**
         * Reads in the same order writeToParcel writes: latitude, longitude, name, description.
         * Changing one side requires changing the other.
         */
        private constructor(parcel: Parcel) : this(parcel.readDouble(), parcel.readDouble()) {
            name = parcel.readString()
            description = parcel.readString()
        }

        /**
         * Builds the distance label from Location.distanceTo between loc and this point, formatted
         * by UnitFormatter. The label is computed on the first call only and returned unchanged on
         * every later call, even if a different loc is passed.
         */
        fun getDistanceLabel(ctx: Context, loc: Location): String {
            if (distanceLabel == null) {
                val location = Location("").apply {
                    latitude = this@CoordPoint.latitude
                    longitude = this@CoordPoint.longitude
                }
                val distanceTo = loc.distanceTo(location)
                this.distanceLabel = StringFormatter.getStringWithSuffix(
                    ctx,
                    R.string.distance,
                    ": ",
                    UnitFormatter.formatDistanceInUnit(distanceTo.toDouble(), null).formatWithValue(ctx)
                )
            }
            return distanceLabel!!
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The order must match the parcel constructor. Name and description may be null, which
         * writeString accepts.
         */
        override fun writeToParcel(dest: Parcel, i2: Int) {
            dest.writeDouble(this.latitude)
            dest.writeDouble(this.longitude)
            dest.writeString(this.name)
            dest.writeString(this.description)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<CoordPoint> {
                override fun createFromParcel(parcel: Parcel): CoordPoint {
                    return CoordPoint(parcel)
                }

                override fun newArray(size: Int): Array<CoordPoint?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * The format chosen in the format spinner. It decides which input page, validator, parser and
     * formatter are used, and is null only until onCreate assigns it.
     */
    private var currentCoordType: CoordType? = null

    /**
     * The geographic EPSG system chosen in the reference spinner. Null means lat/lon input is used
     * as entered, without a transform.
     */
    private var refSystemType: CoordType? = null

    private lateinit var coordFormatSpinner: Spinner

    private lateinit var ctLatLon: CoordType
    private lateinit var ctLatLonDMS: CoordType
    private lateinit var ctUTM: CoordType
    private lateinit var ctMGRS: CoordType

    /**
     * Maps each plugin-backed CoordType to the plugin that created its input view and parses it.
     */
    private val proj4Inputs = HashMap<CoordType, CoordInputPlugin>()

    /**
     * Stays true unless the EPSG list contains a geographic system. While true, the reference
     * spinner is hidden and lat/lon input is never transformed.
     */
    private var refSystemDisabled = true
    private lateinit var latLonRefSystemSpinner: Spinner
    /**
     * Geographic systems offered in the reference spinner. When non-empty, its first entry is EPSG
     * 4326.
     */
    private val latLonTypes = arrayListOf<CoordType>()

    private lateinit var inputViewFlipper: ViewFlipper
    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, so filled-in
     * values parse back. Six decimals are shown, e.g. 48.1234567 becomes 48.123457.
     */
    private val decimalFormat =
        DecimalFormat("##0.000000", DecimalFormatSymbols(Locale.US))

    private lateinit var latET: EditText
    private lateinit var lonET: EditText

    private lateinit var utmZoneET: EditText
    private lateinit var northingET: EditText
    private lateinit var eastingET: EditText

    private lateinit var mgrsET: EditText

    private lateinit var latDegET: EditText
    private lateinit var latMinET: EditText
    private lateinit var latSecET: EditText
    private lateinit var lonDegET: EditText
    private lateinit var lonMinET: EditText
    private lateinit var lonSecET: EditText
    private lateinit var tbLatNS: ToggleButton
    private lateinit var tbLonEW: ToggleButton

    private lateinit var parseButton: FloatingActionButton

    private lateinit var resultContainer: View
    private lateinit var tvLabelLatSec: TextView
    private lateinit var tvLabelLonSec: TextView

    private lateinit var nameTV: TextView
    private lateinit var coordTV: TextView
    internal lateinit var adrTV: TextView
    private lateinit var distTV: TextView
    private lateinit var altTV: TextView

    /**
     * Last successfully parsed point. While non-null it enables the Save item, survives recreation
     * and makes the back press ask before discarding.
     */
    private var coord: CoordPoint? = null

    private lateinit var mapPreviewFragment: TileMapPreviewFragment
    /**
     * Renders the small tile image shown in previewImage after each successful parse.
     */
    private var miniMapRenderer: TileMarkerRenderer? = null
    private var previewImage: ImageViewWRecycle? = null

    private lateinit var projReg: ProjTransformer
    /**
     * Set only by parseHeightJson once the altitude lookup answers. It is reset at each successful
     * parse, so one point's height is never saved with the next point.
     */
    private var hasAltitude: Boolean = false
    private var altitude: Float = 0f

    /**
     * Set when the activity starts with "wp.id". While non-null, saving moves this waypoint
     * instead of inserting a new one.
     */
    private var existingWaypoint: Waypoint? = null
    /**
     * Device position read once in onCreate. When it is null, no distance line is shown.
     */
    private var lastLocation: Location? = null

    private var folderId: Long = -1L

    /**
     * Spinner contents in this order: the built-in types from CoordTypes, then projected EPSG
     * types, then at most one plugin type.
     */
    private val coordTypes = arrayListOf<CoordType>()

    /**
     * Both flags are fixed to true, so the place-name and altitude lookups run after every
     * successful parse while the device is online.
     */
    private val lookupPlaceName = true
    private val lookupAltitude = true

    private val utmConverter by lazy { UtmConverter() }
    private val mgrsConverter by lazy { MgrsConverter() }

    /**
     * One or two digits followed by one letter. Since split uses matches(), "32U" yields zone 32
     * and band U, while "32 U" and "123U" are rejected.
     */
    private val utmZonePattern by lazy { Pattern.compile("(\\d{1,2})([a-zA-Z])") }

    /**
     * Scratch buffer for projReg.transform: x (easting or longitude) at index 0, y (northing or
     * latitude) at index 1. Each transform overwrites it, so callers read it right after the call.
     */
    private val projectedResult = DoubleArray(2)
    /**
     * Filled by parseMgrsInto with latitude at index 0 and longitude at index 1.
     */
    private val mgrsResult = DoubleArray(2)

    /**
     * The stored defaults are applied before the intent extras are read, because updateCoordinates
     * fills the fields of whichever format is current at that moment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_wp_from_coords_act)

        inputViewFlipper = findViewById(R.id.viewflipper_input)

        val typeHelper = CoordTypes(this)

        // These four built-in types must exist. Otherwise the !! throws at start, and later code
        // compares formats against them.
        ctLatLon = typeHelper.findType(CoordFormat.LatLon)!!
        ctLatLonDMS = typeHelper.findType(CoordFormat.LatLonDegMinSec)!!
        ctUTM = typeHelper.findType(CoordFormat.UTM)!!
        ctMGRS = typeHelper.findType(CoordFormat.MGRS)!!

        coordTypes.addAll(typeHelper.types)

        val specs = MapAppSpecificsLoader.getSpecifics(this)
        projReg = specs.getDataStore(this)

        // Each EPSG code goes to one of two lists. Geographic systems become reference systems for
        // lat/lon input; projected ones become their own entries in the format spinner.
        specs.getEpsgCodes()?.let { codes ->
            for (code in codes) {
                val label = typeHelper.describeProj4(this, code)
                if (projReg.isGeographic(code)) {
                    // EPSG 4326 is inserted once, ahead of the first geographic code, so the
                    // reference spinner always offers it as its first entry.
                    if (latLonTypes.isEmpty()) {
                        latLonTypes.add(CoordType(CoordFormat.Proj4, typeHelper.describeProj4(this, 4326), true, 4326))
                    }
                    latLonTypes.add(CoordType(CoordFormat.Proj4, label, true, code))
                    refSystemDisabled = false
                } else {
                    coordTypes.add(CoordType(CoordFormat.Proj4, label, false, code))
                }
            }
        }

        // coordinate input plugins
        val tileCache = specs.getTileCache(this)

        val pluginQuery = CoordInputPluginQuery()
            .setPrimaryPreference(MatchingCriteria.Preference2.MUST)
            .setSecondaryPreference(MatchingCriteria.Preference2.MUST)

        pluginQuery.setAppKey(AppUtils.getAppKey(application))

        // At most one plugin is added, and only when it works offline or the device is online at
        // this moment.
        tileCache.findPlugin(pluginQuery)?.let { inputPlugin ->
            if (!inputPlugin.requiresNetwork() || (inputPlugin.requiresNetwork() && NetworkUtils.isOnline(this))) {
                val pluginCoordType = CoordType(CoordFormat.Plugin, inputPlugin.getLabel(this), false)
                coordTypes.add(pluginCoordType)

                proj4Inputs[pluginCoordType] = inputPlugin

                // The plugin builds its own input view, with this activity as its text watcher and
                // editor-action listener. Its position in the flipper is stored on the type so
                // that updateInputView can show it.
                val pluginView = inputPlugin.createInputView(layoutInflater, inputViewFlipper, this, this)
                inputViewFlipper.addView(pluginView)
                pluginCoordType.index = inputViewFlipper.indexOfChild(pluginView)
            }
        }
        // Fallback until the preferences are read below. It requires coordTypes to be non-empty.
        currentCoordType = coordTypes[0]

        coordFormatSpinner = findViewById(R.id.spinner_type)
        coordFormatSpinner.apply {
            ArrayAdapter(
                this@AddWaypointFromCoordinatesActivity,
                android.R.layout.simple_spinner_item,
                coordTypes
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }.apply {
                adapter = this
            }
            // Choosing a format switches the input page and refills it from the last parsed point.
            this.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, arg3: Long) {
                    val type = coordFormatSpinner.getItemAtPosition(position) as CoordType
                    setCoordType(type)
                }

                override fun onNothingSelected(arg0: AdapterView<*>) = Unit
            }
        }

        latLonRefSystemSpinner = findViewById(R.id.spinner_latlon_refsystem)
        if (refSystemDisabled) {
            latLonRefSystemSpinner.visibility = View.GONE
        } else {
            latLonRefSystemSpinner.apply {
                ArrayAdapter(
                    this@AddWaypointFromCoordinatesActivity,
                    android.R.layout.simple_spinner_item,
                    latLonTypes
                ).apply {
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                }.apply {
                    adapter = this
                }
                this.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, arg3: Long) {
                        // Positions map directly to latLonTypes, the same list that backs this
                        // adapter.
                        val type = latLonTypes[position]
                        setRefSystem(type)
                    }

                    override fun onNothingSelected(arg0: AdapterView<*>) {}
                }
            }
        }

        // Every field gets this activity as text watcher, so any edit deselects the parse button.
        // Only the last field of each form (longitude, northing, MGRS) also reacts to the
        // keyboard's Done action.
        latET = findViewById(R.id.et_lat)
        latET.addTextChangedListener(this)

        lonET = findViewById(R.id.et_lon)
        lonET.addTextChangedListener(this)
        lonET.setOnEditorActionListener(this)

        utmZoneET = findViewById(R.id.et_utm_zone)
        utmZoneET.addTextChangedListener(this)

        northingET = findViewById(R.id.et_northing)
        northingET.addTextChangedListener(this)
        northingET.setOnEditorActionListener(this)

        eastingET = findViewById(R.id.et_easting)
        eastingET.addTextChangedListener(this)

        mgrsET = findViewById(R.id.et_mgrs)
        mgrsET.addTextChangedListener(this)
        mgrsET.setOnEditorActionListener(this)

        latDegET = findViewById(R.id.et_lat_deg)
        latDegET.addTextChangedListener(this)

        latMinET = findViewById(R.id.et_lat_min)
        latMinET.addTextChangedListener(this)

        latSecET = findViewById(R.id.et_lat_sec)
        latSecET.addTextChangedListener(this)

        lonDegET = findViewById(R.id.et_lon_deg)
        lonDegET.addTextChangedListener(this)

        lonMinET = findViewById(R.id.et_lon_min)
        lonMinET.addTextChangedListener(this)

        lonSecET = findViewById(R.id.et_lon_sec)
        lonSecET.addTextChangedListener(this)

        tvLabelLatSec = findViewById(R.id.tv_label_lat_secs)
        tvLabelLonSec = findViewById(R.id.tv_label_lon_secs)

        // Touching a hemisphere toggle counts as an edit. onToggleTouched returns false, so the
        // toggle still switches.
        val onToggleTouchListener = View.OnTouchListener { _, event ->
            onToggleTouched(event)
        }

        tbLatNS = findViewById(R.id.tb_lat_n_s)
        tbLatNS.setOnTouchListener(onToggleTouchListener)

        tbLonEW = findViewById(R.id.tb_lon_e_w)
        tbLonEW.setOnTouchListener(onToggleTouchListener)

        resultContainer = findViewById(R.id.container)

        nameTV = findViewById(R.id.tv_name)
        coordTV = findViewById(R.id.tv_coord)
        adrTV = findViewById(R.id.tv_adr)
        distTV = findViewById(R.id.tv_dist)
        altTV = findViewById(R.id.tv_alt)

        mapPreviewFragment = supportFragmentManager.findFragmentById(R.id.map_fragment) as TileMapPreviewFragment
        // The preview map starts with drawing off. Drawing is switched on after the first
        // successful parse.
        mapPreviewFragment.createInitConfig(this)?.apply {
            doDraw = false
        }?.also { cfg ->
            mapPreviewFragment.initMap(this, cfg)
        }

        previewImage = findViewById(R.id.preview_image)

        parseButton = findViewById(R.id.bt_parse)
        // The same button first parses and then saves; see onParseButtonClick.
        parseButton.setOnClickListener { v -> onParseButtonClick(v) }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Read once. All distance labels are measured from this position.
        lastLocation = LocationFactory.getCurrentLocation(this)
        miniMapRenderer = TileMarkerRenderer(this)

        var actualType: CoordType? = ctLatLon
        var pref = PreferenceManager.getDefaultSharedPreferences(this)
        // Unknown or default values keep decimal lat/lon. Both degree-minute and
        // degree-minute-second preferences select the DMS type. The enum's code is used as the
        // spinner position.
        when (val coordsFormatPref = pref.getString("pref_def_coord_format", "pref_def_coords_latlon")) {
            "pref_def_coords_utm" -> {
                coordFormatSpinner.setSelection(CoordFormat.UTM.code)
                actualType = ctUTM
            }

            "pref_def_coords_mgrs" -> {
                coordFormatSpinner.setSelection(CoordFormat.MGRS.code)
                actualType = ctMGRS
            }

            "pref_def_coords_latlon.dm", "pref_def_coords_latlon.dms" -> {
                coordFormatSpinner.setSelection(CoordFormat.LatLonDegMinSec.code)
                actualType = ctLatLonDMS
            }
        }

        var actualRefType: CoordType? = null
        // The stored reference is parsed to an EPSG number and matched against latLonTypes. If
        // nothing matches, refSystemType stays null and lat/lon input is not transformed.
        if (!refSystemDisabled && pref.contains("pref_def_coord_ref")) {
            val fullCode = pref.getString("pref_def_coord_ref", "epsg:4326")!!
            val epsg = AppUtils.parseEpsgCode(fullCode)
            for (i in 0 until latLonTypes.size) {
                val coordType = latLonTypes[i]
                if (coordType.proj4Type == epsg) {
                    latLonRefSystemSpinner.setSelection(i)
                    actualRefType = coordType
                    break
                }
            }
        }

        // Applied here directly so that updateInputView shows the matching page right away.
        currentCoordType = actualType
        refSystemType = actualRefType
        updateInputView()

        intent?.let { i ->
            if (i.hasExtra("coords.latlon")) {
                i.getDoubleArrayExtra("coords.latlon")?.also { coords ->
                    if (coords.size > 1) {
                        val lat = coords[0]
                        val lon = coords[1]

                        updateCoordinates(lat, lon)
                        coord = CoordPoint(lat, lon)
                    }
                }
            }
            // Edit mode: the waypoint's position fills the fields and is parsed at once. If no
            // waypoint has this id, existingWaypoint stays null and saving creates a new waypoint.
            if (i.hasExtra("wp.id")) {
                val wpId = i.getLongExtra("wp.id", -1L)
                val wpStore = WaypointStore.getInstance(this)

                existingWaypoint = wpStore.findById(wpId)
                setTitle(R.string.move_wp)

                existingWaypoint?.location?.apply {
                    updateCoordinates(latitude, longitude)
                }

                parseCurrentInput()
            }

            // The default of -1 leaves sortKey untouched in saveWaypointBlocking.
            if (i.hasExtra("folderId"))
                folderId = i.getLongExtra("folderId", -1L)
        }
    }

    /**
     * super restores the view hierarchy, including the field texts, before this runs, so the
     * re-parse works on what the user had entered.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.containsKey("coord")) {
            coord = savedInstanceState.getParcelable("coord")
            parseCurrentInput()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the point is kept. Altitude and address are fetched again by the re-parse after
        // restore.
        coord?.also { outState.putParcelable("coord", it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is the Save action handled in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.save).run {
            setIcon(R.drawable.ic_action_content_save)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(1)?.apply {
            // Enabled once a point has been parsed. parseCoordAsync calls invalidateOptionsMenu so
            // this runs again.
            isEnabled = coord != null
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                handleBack()
                true
            }

            // Fills the decimal fields with a fixed coordinate. The text watcher then deselects
            // the parse button.
            3 -> {
                lonET.setText((-74.044533).toString())
                latET.setText(40.689249.toString())
                true
            }

            // Shows the proj4 definition of the active system. That is the chosen reference system
            // for lat/lon input, otherwise the format's own EPSG type, or a notice when the type
            // has none (proj4Type -1).
            2 -> {
                AlertDialogFragment().also { f ->
                    val b = Bundle()
                    b.putBoolean("bt.pos.visible", false)
                    b.putString("bt.neg.txt", getString(R.string.close))
                    b.putString("title", "Proj4")

                    val msg = StringBuilder()
                    currentCoordType?.also { type ->
                        val ptRef = ProjTransformer.instance
                        // Each branch appends a heading to msg first and yields the text that is
                        // appended after it.
                        msg.append(
                            if (type.isLatLon && refSystemType != null) {
                                val refType = refSystemType!!
                                msg.append(ptRef.getDisplayName(applicationContext, refType.proj4Type)).append(":\n")
                                ptRef.getProj4Def(refType.proj4Type)
                            } else if (type.proj4Type == -1) {
                                msg.append("No proj4 definition for ")
                                type.label
                            } else {
                                msg.append(ptRef.getDisplayName(applicationContext, type.proj4Type)).append(":\n")
                                ptRef.getProj4Def(type.proj4Type)
                            }
                        )
                    }
                    b.putString("msg", msg.toString())
                    f.arguments = b
                    DialogHelper.showInActivity(this, f)
                }
                true
            }

            // Save moves the existing waypoint and finishes, or opens the name dialog for a new
            // one. It does nothing before a point has been parsed.
            1 -> {
                coord?.also {
                    existingWaypoint?.also {
                        updateExistingWaypoint()
                        finishWithResult()
                    } ?: showSaveDialog(it)
                }
                true
            }

            else -> false
        }
    }


    override fun onBackPressed() {
        handleBack()
    }

    /**
     * Done on the longitude, northing or MGRS field, or on a plugin view using this listener,
     * validates and parses just like the parse button.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean = when (actionId) {
        EditorInfo.IME_ACTION_DONE -> {
            onParseClicked()
            true
        }
        else -> false
    }

    /**
     * Writes the parsed position into the waypoint and stores it. It is skipped silently when
     * there is no waypoint or no point.
     */
    private fun updateExistingWaypoint() {
        val wp = existingWaypoint ?: return
        val coord = coord ?: return

        val store = WaypointStore.getInstance(this)
        wp.setPosition(coord.latitude, coord.longitude)

        store.update(wp)
    }

    /**
     * Checks the raw fields of the current format before parsing. It marks the offending field
     * with an error and returns false at the first problem. Latitude must lie within ±85 and
     * longitude within ±180, inclusive. UTM has only its zone checked here. Projected types only
     * need both fields to be numbers, and plugins always pass.
     */
    private fun validateInput(): Boolean {
        return when (currentCoordType!!.type) {
            CoordFormat.LatLon -> {
                if (!validateRange(latET, -85.0, 85.0)) return false
                if (!validateRange(lonET, -180.0, 180.0)) return false
                val latStr = latET.text.toString()
                // Besides the range checks, the pair must also parse through parseDecimalCoord.
                // Its failure is shown on the latitude field.
                if (parseDecimalCoord(lonET.text.toString(), latStr) == null) {
                    latET.error = getString(R.string.invalid_number)
                    false
                } else {
                    true
                }
            }

            CoordFormat.LatLonDegMin, CoordFormat.LatLonDegMinSec -> {
                val lonStr = lonDegET.text.toString()
                try {
                    val lonDeg = lonStr.toInt()
                    if (!checkRange(lonDegET, lonDeg.toDouble(), -180.0, 180.0)) return false
                    // A negative degree entry becomes the hemisphere toggle plus a positive value,
                    // e.g. -12 turns into 12 with the toggle checked. Minutes and seconds are not
                    // checked here.
                    if (lonDeg < 0) {
                        tbLonEW.isChecked = true
                        lonDegET.setText((-lonDeg).toString())
                    }
                } catch (e: NumberFormatException) {
                    lonDegET.error = e.getErrorMessage(this)
                    return false
                }

                val latStr = latDegET.text.toString()
                try {
                    val latDeg = latStr.toInt()
                    if (!checkRange(latDegET, latDeg.toDouble(), -85.0, 85.0)) return false
                    if (latDeg < 0) {
                        tbLatNS.isChecked = true
                        latDegET.setText((-latDeg).toString())
                    }
                } catch (e: NumberFormatException) {
                    latDegET.error = e.getErrorMessage(this)
                    return false
                }
                true
            }

            CoordFormat.MGRS -> {
                // Shows the converter's error description when the string is rejected, and clears
                // the field error when it is accepted.
                mgrsConverter.isValid(mgrsET.text.toString()).also { valid ->
                    mgrsET.error = if (!valid) {
                        mgrsConverter.describeError(this@AddWaypointFromCoordinatesActivity)
                    } else null
                }
            }

            CoordFormat.UTM -> {
                if (split(utmZoneET.text.toString()) == null) {
                    utmZoneET.error = getString(R.string.invalid_number)
                    false
                } else {
                    true
                }
            }
            CoordFormat.Proj4 -> validateRange(northingET) && validateRange(eastingET)
            CoordFormat.Plugin -> true
            else -> validateRange(northingET) && validateRange(eastingET)
        }
    }

    /**
     * Validate a lat-value.
     *
     * @param lat The latitude to check.
     * @return `true` if lat is a valid latitude otherwise `false`.
     */
    private fun isValidLat(lat: Double): Boolean {
        // Latitudes beyond ±85 are rejected, e.g. 86.0 fails. validateInput uses the same bound.
        return lat <= 85.0 && lat >= -85.0
    }

    /**
     * Validates a lon-value.
     *
     * @param lon The longitude to check.
     * @return `true` if lon is a valid longitude otherwise `false`.
     */
    private fun isValidLon(lon: Double): Boolean {
        return lon <= 180.0 && lon >= -180.0
    }

    /**
     * A plugin parses its own view and calls back through ParseCoordAsyncCallback, which then
     * enters parseCoordAsync with the result. Every other format is parsed from the fields by
     * parseCoordAsync.
     */
    private fun parseCurrentInput() {
        val ct = currentCoordType

        if (ct?.type == CoordFormat.Plugin) {
            val inputPlugin = proj4Inputs[ct]
            inputPlugin?.parseInput(ParseCoordAsyncCallback(inputPlugin, this))
        } else {
            this.parseCoordAsync(null)
        }
    }

    /**
     * Parses off the main thread, then on the main thread either marks the input invalid or
     * records the point, renders the preview, shows the result and starts the lookups. The
     * orientation stays locked and the button disabled while parsing. The finally block releases
     * the lock even if showing the result throws. pluginPoint is used only for plugin formats.
     */
    private fun parseCoordAsync(pluginPoint: CoordPoint?) {
        // Online state is sampled once, before parsing, and decides whether the lookups run.
        val online = NetworkUtils.isOnline(this)
        val ct = currentCoordType ?: return

        ScreenUtils.setOrientationLock(this, true)
        parseButton.isEnabled = false

        adrTV.visibility = View.GONE
        altTV.visibility = View.GONE

        // Clears old errors on the only two fields that receive parse errors below.
        when (ct.type) {
            CoordFormat.MGRS -> mgrsET.error = null
            CoordFormat.UTM -> utmZoneET.error = null
            else -> {}
        }

        CoroutineScope(Dispatchers.Main).launch {
            val coord = withContext(Dispatchers.Default) {
                parseCoordinateBlocking(ct, pluginPoint)
            }
            try {
                parseButton.isEnabled = true

                // A null result means the input did not parse (invalid_value); a parsed but
                // out-of-range point gets invalid_coordinate. Only MGRS and UTM show this on a
                // field; other formats just hide the result panel.
                if (coord == null || !isValidCoordinate(coord)) {
                    hideResultContainer()
                    val id = if (coord != null) R.string.invalid_coordinate else R.string.invalid_value
                    when (ct.type) {
                        CoordFormat.MGRS -> mgrsET.error = getString(id)
                        CoordFormat.UTM -> utmZoneET.error = getString(id)
                        else -> {}
                    }
                    // Unselected means the next button press parses again rather than saving.
                    parseButton.isSelected = false
                } else {
                    this@AddWaypointFromCoordinatesActivity.coord = coord
                    hasAltitude = false
                    // Selected means the fields match coord, so the next button press saves.
                    parseButton.isSelected = true

                    // Tile rendering runs on the IO dispatcher. On failure fetchMiniMapBitmap
                    // returns null and the old image is cleared.
                    val bitmap = withContext(Dispatchers.IO) {
                        fetchMiniMapBitmap(coord)
                    }
                    bitmap?.let { previewImage?.setImageBitmap(it) }

                    mapPreviewFragment.showLocation(coord.latitude, coord.longitude)

                    mapPreviewFragment.getMapView().setDoDraw(true)

                    hideSoftInput()
                    showResultContainer()
                    parseButton.isEnabled = true

                    coord.name?.also { nameTV.text = it }

                    // Formats the point in the current format and reference system, so the shown
                    // text matches the input notation.
                    val coordFmt = createFormatter(currentCoordType, refSystemType)

                    coordTV.text = coordFmt.formatLatLon(coord.latitude, coord.longitude)
                    lastLocation?.also { last ->
                        distTV.text = coord.getDistanceLabel(this@AddWaypointFromCoordinatesActivity, last)
                        distTV.visibility = View.VISIBLE
                    }

                    // Both lookups are asynchronous and may answer after the input has changed
                    // again. The altitude answer goes through parseHeightJson.
                    if (online) {
                        if (lookupPlaceName) {
                            ReverseGeocodingHelper.reverseGeocodeNominatim(
                                this@AddWaypointFromCoordinatesActivity,
                                coord.latitude, coord.longitude,
                                AddressUpdateCallback(coord, this@AddWaypointFromCoordinatesActivity)
                            )
                        }

                        if (lookupAltitude) {
                            MiberenWebUtils.fetchAsyncByLatLon(
                                this@AddWaypointFromCoordinatesActivity,
                                coord.latitude,
                                coord.longitude,
                                { i -> parseHeightJson(i) },
                                ErrorLogCallback()
                            )
                        }
                    }

                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    if (imm.isActive) {
                        imm.hideSoftInputFromWindow(
                            this@AddWaypointFromCoordinatesActivity.parseButton.windowToken,
                            0
                        )
                    }
                }
            } finally {
                ScreenUtils.setOrientationLock(this@AddWaypointFromCoordinatesActivity, false)
            }

            // Runs after the orientation lock is released, so the Save item reflects the new
            // coord.
            invalidateOptionsMenu()
        }
    }

    /**
     * Reads the fields of ct and returns latitude/longitude, or null when they do not parse. With
     * a reference system selected, decimal and degree input is read in that system, transformed,
     * and named after it. Otherwise the point is named after the format. Transform output is read
     * as longitude at index 0 and latitude at index 1.
     */
    private fun parseCoordinateBlocking(ct: CoordType, pluginPoint: CoordPoint?): CoordPoint? = when (ct.type) {
        CoordFormat.LatLon -> {
            val lonStr = lonET.text.toString().trim()
            val latStr = latET.text.toString().trim()
            // The ±85/±180 checks inside parseDecimalCoord apply to the values as entered, before
            // any transform.
            val coord = parseDecimalCoord(lonStr, latStr)

            val coordRefType = refSystemType
            if (!refSystemDisabled && coordRefType != null && coord != null) {

                projReg.transform(
                    coordRefType.proj4Type,
                    coord.longitude, coord.latitude,
                    projectedResult,
                    true, false
                )

                CoordPoint(projectedResult[1], projectedResult[0]).apply {
                    name = coordRefType.label
                }
            } else {
                coord?.apply {
                    name = ct.label
                }
            }
        }
        CoordFormat.LatLonDegMin, CoordFormat.LatLonDegMinSec -> {
            // degree formats
            val parseDegMin = ct.type === CoordFormat.LatLonDegMin
            val lonDeg = lonDegET.text.toString().trim()
            val lonMin = lonMinET.text.toString().trim()
            val lonSec =
                if (parseDegMin) "" else lonSecET.text.toString().trim()
            val latDeg = latDegET.text.toString().trim()
            val latMin = latMinET.text.toString().trim()
            val latSec =
                if (parseDegMin) "" else latSecET.text.toString().trim()
            val coord = parseDmsCoord(lonDeg, lonMin, lonSec, latDeg, latMin, latSec)
            if (coord == null) {
                null
            } else {
                val coordRefType = refSystemType
                if (!refSystemDisabled && coordRefType != null) {
                    projReg.transform(
                        coordRefType.proj4Type, coord.longitude, coord.latitude,
                        projectedResult, true, false
                    )
                    CoordPoint(
                        projectedResult[1],
                        projectedResult[0]
                    ).apply {
                        name = coordRefType.label
                    }
                } else {
                    coord.apply {
                        name = ct.label
                    }
                }
            }
        }
        CoordFormat.MGRS -> parseMgrsCoord(
            mgrsET.text.toString()
        )?.apply {
            name = ct.label
        }
        CoordFormat.UTM -> parseUtmCoord(
            utmZoneET.text.toString(),
            eastingET.text.toString().trim(),
            northingET.text.toString().trim()
        )?.apply {
            name = ct.label
        }
        // The plugin has already produced latitude and longitude. The point keeps its default
        // name.
        CoordFormat.Plugin -> pluginPoint
        // Projected systems: a blank or unparsable easting or northing becomes 0.0 instead of
        // failing, so this branch never yields null.
        CoordFormat.Proj4 -> {
            val easting = eastingET.text.toString().trim()
            val northing = northingET.text.toString().trim()
            projectToLatLon(ct, parseDoubleSafe(easting), parseDoubleSafe(northing))
        }
        else -> {
            val easting = eastingET.text.toString().trim()
            val northing = northingET.text.toString().trim()
            projectToLatLon(ct, parseDoubleSafe(easting), parseDoubleSafe(northing))
        }
    }

    /**
     * Null, or outside the ±85/±180 bounds, counts as invalid.
     */
    private fun isValidCoordinate(coord: CoordPoint?): Boolean {
        return coord != null && isValidLat(coord.latitude) && isValidLon(coord.longitude)
    }

    /**
     * Runs on the IO dispatcher. On IOException the preview is cleared through post, which moves
     * the view update onto the main thread.
     */
    private fun fetchMiniMapBitmap(coord: CoordPoint): Bitmap? {
        return try {
            miniMapRenderer?.renderTile(coord.latitude, coord.longitude)
        } catch (e: java.io.IOException) {
            AppLog.logErrorTag(e)
            previewImage?.let { v -> v.post { v.setImageDrawable(null) } }
            null
        }
    }

    /**
     * Show an [EnterMultiTextDialogFragment] to enter a name and description.
     *
     * @param coordPoint The coordinates of the new waypoint.
     */
    private fun showSaveDialog(coordPoint: CoordPoint?) {
        // Callers reach this only after a point has been parsed; a null argument throws here.
        val names = buildCoordStrings(coordPoint!!)

        val f = EnterMultiTextDialogFragment()
        val b = Bundle()
        b.putString("title", getString(R.string.add_waypoint))
        // Tags the dialog as the add-waypoint request when its result comes back.
        b.putInt("action", ACTION_ADD_WAYPOINT)
        b.putString("bt.pos.txt", getString(R.string.add))
        b.putStringArray(
            "text.hints", arrayOf(
                getString(R.string.name),
                getString(R.string.description)
            )
        )

        // Suggestions pre-fill the two fields in the same order as the hints: name first, then
        // description.
        b.putStringArray(
            "text.sugs", arrayOf(
                names.first,
                names.second
            )
        )
        // One line for the name field, two for the description.
        b.putIntArray("lines", intArrayOf(1, 2))
        f.arguments = b
        DialogHelper.showInActivity(this, f)
    }

    /**
     * Creates name and description/optional coordinate-string
     */
    private fun buildCoordStrings(coord: CoordPoint): Pair<String, String> {
        // A non-blank description is treated as an address. The name suggestion is its first part,
        // and the description is the address shortened by AddressFormatter with a limit of 32;
        // null results become empty. Without one, the suggestions are the store's next generated
        // name and the formatted coordinates.
        val address = coord.description
        if (address != null && !address.isBlank()) {
            val parts = AddressFormatter.getFirstPart(address) ?: ""
            val shortAdr = AddressFormatter.shortenAddress(address, 32) ?: ""

            return Pair(parts, shortAdr)
        }
        return Pair(
            WaypointStore.getInstance(this).nextFolderName(""),
            createFormatter(currentCoordType, refSystemType).formatLatLon(coord.latitude, coord.longitude)
        )
    }

    /**
     * Hide the soft-keyboard.
     */
    private fun hideSoftInput() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly on screen.
        imm.hideSoftInputFromWindow(inputViewFlipper.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Hide the result container.
     */
    private fun hideResultContainer() {
        ViewAnimations.animateHide(resultContainer)
    }

    /**
     * Handle the result of the height query and set the result if valid for usage.
     */
    private fun parseHeightJson(root: JSONObject) {
        // Expects a "result" array holding the height in its first element:
        // {"result":[{"height":512.3}]} sets altitude 512.3 and shows the altitude line. A missing
        // "height" key changes nothing. A missing or empty array throws JSONException, which is
        // logged and ignored.
        try {
            val elevationJsonArray = root.getJSONArray("result")
            val obj = elevationJsonArray.getJSONObject(0)
            if (obj != null && obj.has("height")) {
                altitude = obj.getDouble("height").toFloat()
                hasAltitude = true
                val af = UnitFormatter.formatAltitude(altitude.toDouble(), null)
                altTV.apply {
                    text = "${getString(R.string.altitude)}: ${af.formatWithValue(applicationContext)}"
                    visibility = View.VISIBLE
                }
            }
        } catch (je: JSONException) {
            AppLog.logError(je)
        }
    }

    private fun onToggleTouched(event: MotionEvent): Boolean {
        // The hemisphere changes without a text edit, so the touch itself marks the result stale.
        // Returning false lets the toggle handle the touch normally.
        if (parseButton.isSelected) {
            parseButton.isSelected = false
        }
        return false
    }

    /**
     * Parse a string to a double value and return the result, return 0.0 in case of an exception while parsing.
     *
     * @param ds The string to get parsed to a double.
     * @return The double value or `0.0` if parsing fails for some reason.
     */
    private fun parseDoubleSafe(ds: String): Double {
        try {
            // Commas are accepted as the decimal separator: " 12,5 " parses to 12.5. A blank
            // string returns 0.0, so empty minutes or seconds count as zero.
            return ds.trim().replace(',', '.').toDouble()
        } catch (nfe: NumberFormatException) {
            // intentionally left blank
        }
        return 0.0
    }

    /**
     * Parse a string to an int value and return the result, return `0` in case of an exception while parsing.
     *
     * @param s The string to get parsed to an int.
     * @return The parsed int value or `0` if parsing fails for some reason.
     */
    private fun parseIntSafe(s: String): Int {
        try {
            // Whole numbers only: "12" gives 12, while "12.5" or "" give 0. A fractional degree
            // entry is therefore treated as 0 degrees.
            return s.trim().toInt()
        } catch (nfe: NumberFormatException) {
            // intentionally left blank
        }
        return 0
    }

    /**
     * Parse the decimal coordinate information (lat/lon strings) and return the resulting point.
     *
     * @param lonString A `String` containing the longitude.
     * @param latString A `String` containing the latitude.
     * @return The result containing the point or `null` if latitude or longitude are not valid.
     */
    private fun parseDecimalCoord(lonString: String, latString: String): CoordPoint? {
        // Each value is tried first with Coordinate.parse and, if that throws
        // NumberFormatException, with Coordinate.parseDecimal. The pair is rejected only when both
        // fail. Latitude is range-checked before longitude is parsed.
        val lat = try {
            Coordinate.parse(latString).decimalDegrees
        } catch (nfe: NumberFormatException) {
            try {
                Coordinate.parseDecimal(latString).decimalDegrees
            } catch (e: NumberFormatException) {
                return null
            }
        }
        if (!isValidLat(lat)) return null

        val lon = try {
            Coordinate.parse(lonString).decimalDegrees
        } catch (nfe: NumberFormatException) {
            try {
                Coordinate.parseDecimal(lonString).decimalDegrees
            } catch (e: NumberFormatException) {
                return null
            }
        }
        if (!isValidLon(lon)) return null

        return CoordPoint(lat, lon)
    }

    /**
     * Parse the `String`s containing degree, minutes and seconds and return the resulting point.
     *
     * @param lonDecString `String` containing the longitude degree-value.
     * @param lonMinString `String` containing the longitude minutes-value.
     * @param lonSecString `String` containing the longitude seconds-value.
     * @param latDecString `String` containing the latitude degree-value.
     * @param latMinString `String` containing the latitude minutes-value.
     * @param latSecString `String` containing the latitude seconds-value.
     * @return The point or `null` if latitude or longitude are not valid.
     */
    private fun parseDmsCoord(
        lonDecString: String,
        lonMinString: String,
        lonSecString: String,
        latDecString: String,
        latMinString: String,
        latSecString: String,
    ): CoordPoint? {

        // Degrees are whole numbers via parseIntSafe, while minutes and seconds may be fractional.
        // Unparsable parts count as 0 instead of failing, so only the range check can reject the
        // input.
        val oLatDeg = parseIntSafe(latDecString)
        val oLatMin = parseDoubleSafe(latMinString)
        val oLatSec = parseDoubleSafe(latSecString)
        // A checked N/S toggle means south, so the decimal degrees are negated (negating the whole
        // degrees would lose the sign below 1°, as -0 is 0). The minutes and seconds are unsigned.
        val lat = Coordinate(oLatDeg, oLatMin, oLatSec).decimalDegrees.let { if (tbLatNS.isChecked) -it else it }
        if (!isValidLat(lat)) return null

        val oLonDeg = parseIntSafe(lonDecString)
        val oLonMin = parseDoubleSafe(lonMinString)
        val oLonSec = parseDoubleSafe(lonSecString)
        // A checked E/W toggle means west, so the longitude's decimal degrees are negated in the same
        // way as the latitude.
        val lon = Coordinate(oLonDeg, oLonMin, oLonSec).decimalDegrees.let { if (tbLonEW.isChecked) -it else it }
        return if (!isValidLon(lon)) null else CoordPoint(lat, lon)
    }

    private fun parseMgrsCoord(mgrs: String): CoordPoint? {
        try {
            // Any exception from the converter, not only a format error, is logged and turned into
            // null.
            mgrsConverter.parseMgrsInto(mgrs, mgrsResult)
            return CoordPoint(mgrsResult[0], mgrsResult[1])
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return null
    }

    /**
     * proj4Type is the source system. Easting and northing go in as x and y, and latitude comes
     * back at index 1, longitude at 0. It never returns null, even for 0/0 input.
     */
    private fun projectToLatLon(ct: CoordType, easting: Double, northing: Double): CoordPoint {
        projReg.transform(
            ct.proj4Type,
            easting,
            northing,
            projectedResult,
            true,
            false
        )

        val c = CoordPoint(projectedResult[1], projectedResult[0])
        c.name = projReg.getDisplayName(this, ct.proj4Type)
        return c
    }

    private fun parseUtmCoord(utmZone: String, eastingString: String, northingString: String): CoordPoint? {
        val zoneParts = split(utmZone)
        var result: CoordPoint? = null
        if (zoneParts != null) {
            try {
                // Builds the converter's text form from the split zone. Zone "32U", easting
                // "500000" and northing "5000000" give "32 U 500000 5000000". A zone that does not
                // split returns null without calling the converter.
                val utmString = zoneParts[0] + " " + zoneParts[1] + " " + eastingString + " " + northingString
                val latLon = DoubleArray(2)
                utmConverter.parseUtm(utmString, latLon)
                result = CoordPoint(latLon[0], latLon[1])
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }
        return result
    }

    /**
     * Split a UTM zone like "32U" into zone number and latitude band, `null` if it does not match.
     */
    private fun split(utmZone: String): Array<String>? {
        val matcher = utmZonePattern.matcher(utmZone)
        // matches() needs the whole string to fit the pattern, so surrounding spaces fail. "5u"
        // splits into "5" and "u".
        return if (matcher.matches() && matcher.groupCount() >= 2) {
            arrayOf(matcher.group(1), matcher.group(2))
        } else {
            null
        }
    }

    /**
     * Fill the input fields with the given position, shows an error dialog if that fails.
     *
     * @return `true` if the fields were updated.
     */
    private fun updateCoordinates(lat: Double, lon: Double): Boolean {
        // Any IllegalArgumentException raised while filling the fields is shown in a dialog
        // without a negative button, and false is returned.
        return try {
            updateFields(lat, lon)
            true
        } catch (ex: IllegalArgumentException) {
            val f = AlertDialogFragment()
            val b = Bundle()
            b.putString("title", getString(R.string.invalid_coordinate))
            b.putString("msg", ex.getErrorMessage(this))
            b.putBoolean("bt.neg.visible", false)
            f.arguments = b
            DialogHelper.showInActivity(this, f)
            false
        }
    }

    /**
     * Update the fields with the coordinates
     * @param lat latitude
     * @param lon longitude
     */
    private fun updateFields(lat: Double, lon: Double) {
        // setText fires afterTextChanged, so refilling the fields also deselects the parse button.
        // Formats without a branch here, such as plugins, leave the fields untouched.
        val t = currentCoordType ?: return

        when (t.type) {
            CoordFormat.LatLon -> {
                if (!refSystemDisabled && refSystemType != null) {
                    // With a reference system selected, the point is transformed into that system
                    // before display, so the fields show values in it. Here the first flag is
                    // false, whereas the parsers pass true.
                    projReg.transform(refSystemType!!.proj4Type, lon, lat, projectedResult, false, false)
                    latET.setText(decimalFormat.format(projectedResult[1]))
                    lonET.setText(decimalFormat.format(projectedResult[0]))
                } else {
                    latET.setText(decimalFormat.format(lat))
                    lonET.setText(decimalFormat.format(lon))
                }
            }

            CoordFormat.LatLonDegMin, CoordFormat.LatLonDegMinSec -> {
                var workLat = lat
                var workLon = lon
                if (!refSystemDisabled && refSystemType != null) {
                    projReg.transform(refSystemType!!.proj4Type, lon, lat, projectedResult, false, false)
                    workLon = projectedResult[0]
                    workLat = projectedResult[1]
                }

                val fmt = if (currentCoordType!!.type == CoordFormat.LatLonDegMin) {
                    Coordinate.CoordinateFormat.DEGMIN
                } else {
                    Coordinate.CoordinateFormat.DEGMINSEC
                }

                // sharedCoordinate is one object reused for both axes. The latitude fields must be
                // written before setDecimalDegrees is called with the longitude.
                val decLat = sharedCoordinate
                decLat.setDecimalDegrees(workLat)
                val latDeg = decLat.degrees
                // The sign goes to the toggle and the degree field gets the magnitude, matching
                // how parseDmsCoord negates when a toggle is checked.
                tbLatNS.isChecked = workLat < 0
                latDegET.setText(abs(latDeg).toString())
                latMinET.setText(decLat.formatMinutes(fmt))
                latSecET.setText(decLat.formatSeconds())

                val decLon = sharedCoordinate
                decLon.setDecimalDegrees(workLon)
                val lonDeg = decLon.degrees
                tbLonEW.isChecked = workLon < 0
                lonDegET.setText(abs(lonDeg).toString())
                lonMinET.setText(decLon.formatMinutes(fmt))
                lonSecET.setText(decLon.formatSeconds())
            }

            CoordFormat.MGRS -> {
                // A fresh converter gets the space separator, leaving the lazily created
                // mgrsConverter used for parsing unchanged.
                val converter = MgrsConverter()
                converter.setSeparator(" ")
                mgrsET.setText(converter.format(lat, lon))
            }

            CoordFormat.UTM -> {
                val converter = UtmConverter()
                val utm = GridReference()
                converter.toUtm(lat, lon, utm)
                utmZoneET.setText(utm.zone)
                // Easting and northing are floored to whole metres, e.g. 500123.9 is shown as
                // 500123.
                eastingET.setText(floor(utm.easting).toInt().toString())
                northingET.setText(floor(utm.northing).toInt().toString())
            }

            CoordFormat.Proj4 -> {
                projReg.transform(t.proj4Type, lon, lat, projectedResult, false, false)
                // Projected values get two decimals with a dot separator, e.g. 3512345.678 shows
                // as 3512345.68.
                val df = DecimalFormat("##0.00", DecimalFormatSymbols(Locale.US))
                eastingET.setText(df.format(projectedResult[0]))
                northingET.setText(df.format(projectedResult[1]))
            }

            else -> return
        }
    }

    /**
     * Show the result-container with the information of the parse result.
     */
    private fun showResultContainer() {
        ViewAnimations.animateShow(resultContainer)
    }

    /**
     * @param type The new coordinate-type.
     */
    private fun setCoordType(type: CoordType) {
        // Refills the new form from the last parsed point, so the same position appears in the new
        // notation.
        this.currentCoordType = type
        updateInputView()
        coord?.also { c -> updateCoordinates(c.latitude, c.longitude) }
    }

    /**
     * Update the input-view depending on coordinate-type and reference-system-type.
     */
    private fun updateInputView() {
        // Pages: 0 decimal lat/lon, 1 easting/northing (UTM and projected), 2 MGRS, 3 degrees, 4
        // Generic; plugins use their stored index. Lat/lon types use page 0 while reference
        // systems are enabled. Afterwards the reference spinner is shown only for lat/lon types.
        val ct = currentCoordType!!
        when (ct.type) {
            CoordFormat.LatLon -> {
                inputViewFlipper.displayedChild = 0
                latET.requestFocus()
            }

            CoordFormat.LatLonDegMin -> {
                // One page serves both degree formats; only the seconds row differs.
                if (inputViewFlipper.displayedChild != 3) {
                    inputViewFlipper.displayedChild = 3
                }
                setSecondsVisible(false)
            }

            CoordFormat.LatLonDegMinSec -> {
                if (inputViewFlipper.displayedChild != 3) {
                    inputViewFlipper.displayedChild = 3
                }
                setSecondsVisible(true)
            }

            CoordFormat.MGRS -> {
                inputViewFlipper.displayedChild = 2
                mgrsET.requestFocus()
            }

            CoordFormat.UTM -> {
                inputViewFlipper.displayedChild = 1
                utmZoneET.requestFocus()
            }

            CoordFormat.Proj4 -> {
                if (!refSystemDisabled && ct.isLatLon) {
                    inputViewFlipper.displayedChild = 0
                    latET.requestFocus()
                } else {
                    inputViewFlipper.displayedChild = 1
                    eastingET.requestFocus()
                }
            }

            CoordFormat.Generic -> inputViewFlipper.displayedChild = 4

            CoordFormat.Plugin -> inputViewFlipper.displayedChild = ct.index
            else -> if (!refSystemDisabled && ct.isLatLon) {
                inputViewFlipper.displayedChild = 0
                latET.requestFocus()
            } else {
                inputViewFlipper.displayedChild = 1
                eastingET.requestFocus()
            }
        }

        if (!refSystemDisabled) {
            if (ct.isLatLon && latLonTypes.isNotEmpty()) {
                latLonRefSystemSpinner.visibility = View.VISIBLE
                // Keeps the spinner in step with refSystemType when the page changes. A type not
                // in the list leaves the selection as it is.
                refSystemType?.also {
                    val idx = latLonTypes.indexOf(it)
                    if (idx != -1) {
                        latLonRefSystemSpinner.setSelection(idx)
                    }
                }
            } else {
                latLonRefSystemSpinner.visibility = View.GONE
            }
        }
    }

    /**
     * @param type The new reference system type.
     */
    private fun setRefSystem(type: CoordType) {
        // Like setCoordType, this rebuilds the page and refills the fields from coord, now
        // expressed in the chosen system.
        this@AddWaypointFromCoordinatesActivity.refSystemType = type
        updateInputView()
        coord?.also { c -> updateCoordinates(c.latitude, c.longitude) }
    }

    private fun setSecondsVisible(visible: Boolean) {
        // Hides the seconds fields through their parent rows, together with their separate labels.
        val v = if (visible) View.VISIBLE else View.GONE
        (latSecET.parent as ViewGroup).visibility = v
        (lonSecET.parent as ViewGroup).visibility = v

        tvLabelLatSec.visibility = v
        tvLabelLonSec.visibility = v
    }

    private fun setFieldError(text: EditText, s: String?) {
        // The error goes to an enclosing TextInputLayout when there is one, otherwise onto the
        // field itself.
        val parent = text.parent
        if (parent != null && parent is TextInputLayout) {
            parent.error = s
        } else {
            text.error = s
        }
    }

    /**
     * Bounds are inclusive: with -85..85 a value of 85.0 passes and 85.01 fails. A passing value
     * clears any earlier error.
     */
    private fun checkRange(et: EditText, value: Double, min: Double, max: Double): Boolean {
        return try {
            when {
                value < min -> {
                    setFieldError(et, getString(R.string.invalid_value))
                    return false
                }

                value > max -> {
                    setFieldError(et, getString(R.string.invalid_value))
                    return false
                }

                else -> {
                    setFieldError(et, null)
                    return true
                }
            }
        } catch (nfe: NumberFormatException) {
            setFieldError(et, getString(R.string.invalid_number))
            return false
        }
    }

    /**
     * The default bounds accept any finite number, so calling this without bounds only checks that
     * the field parses. An empty field gets "value missing"; other unparsable text gets "invalid
     * number".
     */
    private fun validateRange(
        et: EditText,
        min: Double = -Double.MAX_VALUE,
        max: Double = Double.MAX_VALUE
    ): Boolean {
        val s = et.text.toString()
        try {
            return checkRange(et, s.toDouble(), min, max)
        } catch (nfe: NumberFormatException) {
            val errStringId = if (s.isEmpty()) R.string.value_missing else R.string.invalid_number
            et.error = getString(errStringId)
            return false
        }
    }

    /**
     * Insert the new waypoint into the data-storage.
     *
     * @param coordinate  the new position of the waypoint.
     * @param name        Name of the new waypoint.
     * @param description Optional description of the waypoint.
     */
    private fun addWaypointAsync(coordinate: CoordPoint?, name: String?, description: String?) {
        // Does nothing without a point. The insert runs on the IO dispatcher; the toast and finish
        // follow on the main thread, using the name actually stored.
        coordinate?.also { c ->

            CoroutineScope(Dispatchers.Main).launch {
                val wp = withContext(Dispatchers.IO) {
                    saveWaypointBlocking(c, name, description)
                }
                Toast.makeText(this@AddWaypointFromCoordinatesActivity, getString(R.string.waypoint_saved, wp.name), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun saveWaypointBlocking(c: CoordPoint, name: String?, description: String?): Waypoint {
        val wpStore = WaypointStore.getInstance(this@AddWaypointFromCoordinatesActivity)

        val wp = Waypoint("", c.latitude, c.longitude, System.currentTimeMillis())
        wp.setPosition(c.latitude, c.longitude)
        // Only an empty name is replaced by the store's next generated name. A whitespace-only
        // name is kept, unlike a whitespace-only description.
        if (name == null || name.isEmpty()) {
            wp.name = wpStore.nextFolderName("")
        } else {
            wp.name = name
        }
        // A null or whitespace-only description leaves the waypoint's description unset.
        if (description != null && !description.isBlank()) {
            wp.description = description
        }
        // folderId is -1 unless the starting intent supplied "folderId"; -1 is skipped, so sortKey
        // keeps its default value then.
        if (folderId != -1L) {
            wp.sortKey = folderId
        }
        // The altitude is stored only if parseHeightJson answered after the last successful parse.
        if (hasAltitude) {
            wp.setAltitude(altitude)
        }

        // Every new waypoint is stored with zoom level 12.
        wp.zoomLevel = 12

        wpStore.insertWaypoint(wp)
        return wp
    }

    /**
     * When editing, back saves the move and finishes. For a new point, unless
     * AppUtils.skipDiscardDialog returns true, a save/discard dialog opens and the activity stays.
     * Its answer arrives in onPositive or onNegative under ACTION_BACK. Without a parsed point,
     * back simply finishes.
     */
    private fun handleBack() {
        // make sure the user is aware of the fact that he is about to discard already entered coords
        if (coord != null) {
            if (existingWaypoint != null) {
                updateExistingWaypoint()
            } else if (!AppUtils.skipDiscardDialog(this)) {
                val f = AlertDialogFragment()
                val b = Bundle()
                b.putString("bt.pos.txt", getString(R.string.save))
                b.putString("bt.neg.txt", getString(R.string.discard))
                b.putString("title", getString(R.string.unsaved_changes))
                b.putString("msg", getString(R.string.unsaved_changes_msg))
                b.putInt("action", ACTION_BACK)
                f.arguments = b
                DialogHelper.showInActivity(this, f)
                return
            }
        }
        finishWithResult()
    }

    /**
     * Unselected, the button validates and parses. Selected, meaning the fields match coord, it
     * saves: it moves the existing waypoint, or opens the name dialog for a new one. The dialog is
     * skipped while AppUtils.isActionBlocked returns true.
     */
    private fun onParseButtonClick(v: View) {
        if (!parseButton.isSelected) {
            this.onParseClicked()
        } else if (existingWaypoint != null) {
            this.updateExistingWaypoint()
            this.finishWithResult()
        } else {
            if (AppUtils.isActionBlocked(this)) {
                return
            }
            this.showSaveDialog(this.coord)
        }
    }

    private fun onParseClicked() {
        // Parsing starts only when the raw fields pass validation.
        if (validateInput()) {
            parseCurrentInput()
        }
    }

    /**
     * Finish this activity, playing the exit transition.
     */
    private fun finishWithResult() {
        finishAfterTransition()
    }

    /**
     * Save in the discard dialog opens the name dialog. The waypoint is written only after that
     * dialog is confirmed.
     */
    override fun onPositive(requestCode: Int, intent: Intent?) {
        when (requestCode) {
            ACTION_BACK -> coord?.also { c -> showSaveDialog(c) }
        }
    }

    override fun onNegative(requestCode: Int, intent: Intent?) {
        when (requestCode) {
            // Discard finishes without saving anything.
            ACTION_BACK -> finish()
        }
    }

    override fun onNeutral(requestCode: Int) {
    }

    override fun onDismissed(requestCode: Int) {
    }

    /**
     * values holds the name and then the description, in the order of the hints set in
     * showSaveDialog. The point saved is coord as it stands when the dialog is confirmed.
     */
    override fun onMultiTextResult(actionCode: Int, values: Array<String>, extra: Bundle) {
        if (AppUtils.isActionBlocked(this)) {
            return
        }
        addWaypointAsync(coord, values[0], values[1])
    }

    /**
     * Lat/lon formatters receive the reference system's EPSG string, or "epsg:4326" when there is
     * none or toEpsgString yields null. Projected formats use their own type, and MGRS and UTM
     * ignore the reference. ct must be non-null.
     */
    private fun createFormatter(ct: CoordType?, refSystem: CoordType?): CoordinateFormatter {
        var proj4Def: String? = null
        if (refSystem != null) {
            proj4Def = AppUtils.toEpsgString(refSystem.proj4Type)
        }
        if (proj4Def == null) {
            proj4Def = "epsg:4326"
        }

        return when (ct!!.type) {
            CoordFormat.LatLon -> CoordFormatFactory.DecimalDegreesFormatter(this, proj4Def)
            CoordFormat.LatLonDegMin -> CoordFormatFactory.DegMinFormatter(this, proj4Def)
            CoordFormat.LatLonDegMinSec -> CoordFormatFactory.DegMinSecFormatter(this, proj4Def)
            CoordFormat.MGRS -> CoordFormatFactory.MgrsFormatter()
            CoordFormat.UTM -> CoordFormatFactory.UtmFormatter()
            CoordFormat.Proj4 -> CoordFormatFactory.GenericProjFormatter(this, ct.proj4Type)
            else -> CoordFormatFactory.DecimalDegreesFormatter(this, proj4Def)
        }
    }

    /**
     * Any edit in a watched field marks the result as stale, so the next button press parses
     * instead of saving.
     */
    override fun afterTextChanged(s: Editable) {
        if (parseButton.isSelected) {
            parseButton.isSelected = false
        }
    }

    override fun beforeTextChanged(s: CharSequence, i2: Int, i3: Int, i4: Int) {
        // intentionally left blank
    }

    override fun onTextChanged(s: CharSequence, i2: Int, i3: Int, i4: Int) {
        // intentionally left blank
    }

    /**
     * Receives the plugin's parse result and forwards it to the activity held as target.
     */
    private class ParseCoordAsyncCallback(
        private val ip: CoordInputPlugin,
        ctx: AddWaypointFromCoordinatesActivity
    ) : WeakRefCallback<AddWaypointFromCoordinatesActivity>(ctx),
        CoordInputPluginParseResultHandler {

        override fun executePR(parseResult: ParseResult?) {
            // Does nothing when target is null.
            target?.also { activity ->
                if (parseResult != null) {
                    val lat = parseResult.latitude
                    val lon = parseResult.longitude
                    // On success the fields of the current format are filled first; then the
                    // common parse path shows and stores the point.
                    activity.updateCoordinates(lat, lon)
                    activity.parseCoordAsync(CoordPoint(lat, lon))
                } else {
                    val f = AlertDialogFragment()
                    val b = Bundle()
                    b.putString("title", activity.getString(R.string.invalid_value))

                    val positionInputFailMsg = ip.getPositionInputFailMsg(activity)
                    // The failure dialog shows the plugin's own message when it is non-blank,
                    // otherwise the generic message followed by the plugin's label.
                    val msg = if (positionInputFailMsg != null && positionInputFailMsg.isNotBlank()) {
                        positionInputFailMsg
                    } else {
                        val coordName = ip.getLabel(activity)
                        "${activity.getString(R.string.invalid_coordinate)}: '$coordName'"
                    }

                    b.putString("msg", msg)
                    b.putBoolean("bt.neg.visible", false)

                    f.arguments = b
                    DialogHelper.showInActivity(activity, f)
                }
            }
        }
    }

    companion object {
        /**
         * Request codes carried by the dialogs, so that onPositive and onNegative can tell which
         * dialog answered.
         */
        private const val ACTION_BACK = 123
        private const val ACTION_ADD_WAYPOINT = 124

        // shared converter for the degree/minute/second fields, created on first use
        private val sharedCoordinate: Coordinate by lazy { Coordinate(0.0) }
    }
}
