package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.SeekBarScale
import app.geo.AppLog

/**
 * Default settings.
 */
class PrefsDefaults private constructor(ctx: Context) {

    /**
     * Values are Float, Int or Boolean, the only three types putDefault can write.
     */
    private val defaults: HashMap<String, Any>

    init {
        val r = ctx.resources
        r.getDimension(R.dimen.base_line_width)

        defaults = HashMap()

        // Keys ending in _int hold seek bar progress, not a dimension. The matching
        // get...LineWidth reads it back with the same min/max pair, so both places must change
        // together.
        defaults["pref_loc_overlay_style_line_width_int"] = SeekBarScale.valueToProgress(
                r.getDimension(R.dimen.loc_overlay_line_width_smallest),
                r.getDimension(R.dimen.loc_overlay_line_width_min),
                r.getDimension(R.dimen.loc_overlay_line_width_max)
        )
        defaults["pref_loc_overlay_style_color"] = ContextCompat.getColor(ctx, R.color.grid_line_25)

        defaults["pref_live_track_style_line_width_int"] = SeekBarScale.valueToProgress(
                r.getDimension(R.dimen.track_line_width_def_1),
                r.getDimension(R.dimen.track_line_width_min),
                r.getDimension(R.dimen.track_line_width_max)
        )
        defaults["pref_live_track_style_color"] = ContextCompat.getColor(ctx, R.color.track_live)
        defaults["pref_live_track_style_type_bc"] = false

        defaults["pref_track_style_line_width_int"] = SeekBarScale.valueToProgress(
                r.getDimension(R.dimen.track_line_width_def_2),
                r.getDimension(R.dimen.track_line_width_min_2),
                r.getDimension(R.dimen.track_line_width_max_2)
        )
        defaults["pref_track_style_color"] = ContextCompat.getColor(ctx, R.color.track_default)

        defaults["pref_route_style_line_width_int"] = SeekBarScale.valueToProgress(
                r.getDimension(R.dimen.route_line_width_def),
                r.getDimension(R.dimen.route_line_width_min),
                r.getDimension(R.dimen.route_line_width_max)
        )
        defaults["pref_route_style_color"] = ContextCompat.getColor(ctx, R.color.route_default)

        // The route edit entries are not written by setDefaultsIfNeeded and are reachable only
        // through getDefault.
        defaults["pref_route_edit_style_width"] = r.getDimension(R.dimen.route_line_width_def_edit)
        defaults["pref_route_edit_style_color"] = ContextCompat.getColor(ctx, R.color.route_edit_default)
    }

    /**
     * Put the default value for that key into the [SharedPreferences.Editor].
     *
     * @param editor a [SharedPreferences.Editor] instance
     * @param key the key of the to-put value
     */
    private fun putDefault(editor: SharedPreferences.Editor, key: String) {
        val oVal = defaults[key]
        // A missing key is logged and skipped. The editor is left unchanged and no exception
        // escapes.
        if (oVal == null) {
            AppLog.logError(IllegalArgumentException("val($key) must not be null!"))
            return
        }

        // An unsupported type is logged the same way and nothing is put.
        when (oVal) {
            is Float -> editor.putFloat(key, oVal)
            is Int -> editor.putInt(key, oVal)
            is Boolean -> editor.putBoolean(key, oVal)
            else -> AppLog.logError(IllegalArgumentException("unsupported type val($key)!"))
        }
    }

    /**
     * Get the default value for that key.
     *
     * Note that this should not be used to set preference values.
     * Use [setDefaultsIfNeeded] for that.
     *
     * @param pKey the key
     * @return the default value as [Any] or `null` if nor available.
     */
    fun getDefault(pKey: String): Any? {
        return defaults[pKey]
    }

    /**
     * Get an int value from the given prefs by key.
     *
     * This will fail if there is no default for [pkey] or it does not have type int.
     *
     * @param prefs the [SharedPreferences] instance
     * @param pkey the key as string
     */
    fun getIntPref(prefs: SharedPreferences, pkey: String): Int {
        // Thrown for any key not in defaults, even when prefs holds a value for it.
        val oVal = getDefault(pkey) ?: throw IllegalStateException("No default value for $pkey")
        // ClassCastException comes from the cast when the default is not an Int, and from getInt
        // when the stored value has another type. Both become IllegalStateException.
        return try {
            prefs.getInt(pkey, oVal as Int)
        } catch (e: ClassCastException) {
            throw IllegalStateException("Default value type not fitting for key $pkey")
        }
    }

    /**
     * Put the default values into the given [SharedPreferences] instance.
     *
     * @param ctx a [Context] instance
     * @param prefs a [SharedPreferences] instance
     * @param force optional property to force update.
     */
    fun setDefaultsIfNeeded(ctx: Context, prefs: SharedPreferences, force: Boolean) {
        // The done-marker lives in its own file, not in prefs, so clearing prefs does not cause
        // the defaults to be written again.
        val sp = ctx.getSharedPreferences("_colors_and_style", Context.MODE_PRIVATE)
        // force overwrites values the user has already changed.
        if (force || !sp.getBoolean("_has_set_default_values", false)) {
            val editor = prefs.edit()
            // location overlay style
            putDefault(editor, "pref_loc_overlay_style_line_width_int")
            putDefault(editor, "pref_loc_overlay_style_color")

            // live track style
            putDefault(editor, "pref_live_track_style_line_width_int")
            putDefault(editor, "pref_live_track_style_color")
            putDefault(editor, "pref_live_track_style_type_bc")

            // track style
            putDefault(editor, "pref_track_style_line_width_int")
            putDefault(editor, "pref_track_style_color")

            // route style
            putDefault(editor, "pref_route_style_line_width_int")
            putDefault(editor, "pref_route_style_color")

            editor.apply()

            // The marker is set even if putDefault skipped a key, so a skipped key is not retried
            // later without force.
            sp.edit().putBoolean("_has_set_default_values", true).apply()
        }
    }

    companion object : LazyValue<PrefsDefaults, Context>(::PrefsDefaults) {

        /**
         * Get the grid line label size (dimension value as float).
         *
         * @param ctx a [Context] instance
         * @param prefs a [SharedPreferences] instance
         * @return the label size as float
         */
        fun getGridLabelSize(ctx: Context, prefs: SharedPreferences): Float {
            val sizeStr = prefs.getString("list_gridoverlay_labelsize", "medium")
            // A missing or unknown value falls back to medium.
            val sizeId = when (sizeStr) {
                "small" -> R.dimen.grid_label_text_size_small
                "large" -> R.dimen.grid_label_text_size_large
                else -> R.dimen.grid_label_text_size_medium
            }

            return ctx.resources.getDimension(sizeId)

        }

        /**
         * Get the grid line color.
         *
         * @param ctx a [Context] instance
         * @param prefs a [SharedPreferences] instance
         * @return the line color as int. Default is the grid line default color resource.
         */
        fun getGridLineColor(ctx: Context, prefs: SharedPreferences): Int {
            return prefs.getInt("pref_gridoverlay_line_color", ContextCompat.getColor(ctx, R.color.grid_line_default))
        }


        fun getGridLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val strValue = prefs.getString("pref_gridoverlay_line_width", "normal")
            val idWidth = if (strValue == "thin") {
                // There is no 'thin' resource - simply using 66% of the smallest
                val lWidthSmalles = ctx.resources.getDimension(R.dimen.grid_line_width_small)
                // Returns from the function directly, bypassing getDimension below. A small width
                // of 3px gives 1.98px.
                return (lWidthSmalles * .66f)
            } else if (strValue == "wide") {
                R.dimen.grid_line_width_large
            } else {
                R.dimen.grid_line_width_medium
            }

            return ctx.resources.getDimension(idWidth)
        }

        fun getCoordFormat(prefsVal: String?): GridOverlay2.GridType {
            // null and unknown values map to LATLON.
            return when (prefsVal) {
                "latlon" -> GridOverlay2.GridType.LATLON
                "utm" -> GridOverlay2.GridType.UTM
                else -> GridOverlay2.GridType.LATLON
            }
        }

        fun getLiveTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            // -1 means the key was never written, e.g. before setDefaultsIfNeeded ran. The width
            // then comes from the default dimension.
            val progress = prefs.getInt("pref_live_track_style_line_width_int", -1)
            val res = ctx.resources
            if (progress == -1) {
                return res.getDimension(R.dimen.track_line_width_def_1)
            }

            val max = res.getDimension(R.dimen.track_line_width_max)
            val min = res.getDimension(R.dimen.track_line_width_min)

            return SeekBarScale.progressToValue(progress, min, max)
        }

        fun getLocOverlayLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val progress = prefs.getInt("pref_loc_overlay_style_line_width_int", -1)
            val res = ctx.resources
            if (progress == -1) {
                // 2 shl 1 is 4.
                return StorageHelper.getBaseScale(res.getDimension(R.dimen.grid_line_width_small), 2 shl 1)
            }

            val max = res.getDimension(R.dimen.loc_overlay_line_width_max)
            val min = res.getDimension(R.dimen.loc_overlay_line_width_min)

            return SeekBarScale.progressToValue(progress, min, max)
        }

        fun getRouteLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val progress = prefs.getInt("pref_route_style_line_width_int", -1)
            val res = ctx.resources
            if (progress == -1) {
                return res.getDimension(R.dimen.route_line_width_def)
            }

            val max = res.getDimension(R.dimen.route_line_width_max)
            val min = res.getDimension(R.dimen.route_line_width_min)

            return SeekBarScale.progressToValue(progress, min, max)
        }

        fun getTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val progress = prefs.getInt("pref_track_style_line_width_int", -1)
            val res = ctx.resources
            if (progress == -1) {
                return res.getDimension(R.dimen.track_line_width_def_2)
            }

            val max = res.getDimension(R.dimen.track_line_width_max_2)
            val min = res.getDimension(R.dimen.track_line_width_min_2)

            return SeekBarScale.progressToValue(progress, min, max)
        }

        fun getWaypointSize(prefs: SharedPreferences): Float {
            // Stored as hundredths added to 1: 0 or a missing key gives 1.0, and 50 gives 1.5.
            return (prefs.getInt("wp.size_100", 0) / 100f) + 1f
        }
    }
}
