package com.miberen.mapapp

import android.content.Context
import android.view.View

import androidx.preference.PreferenceManager

/**
 * The field configuration super class.
 *
 * Defines which fields are visible in a section.
 *
 * Convenience classes per "section" with default fields are available.
 *
 * @param views: the ordered list of all available fields for this item.
 * @param defaultFields the ordered list field indices as defaults.
 * @param prefsBase base name of the preference name.
 */
open class FieldConfig(ctx: Context, val views: ArrayList<View>, val defaultFields: ArrayList<Int>, prefsBase: String?) {

    /**
     * Kotlin runs initializers in declaration order, so these checks run before prefsName is
     * built. Without them a null prefsBase would become a name like "null_port".
     */
    init {
        if (views.isEmpty()) {
            throw IllegalArgumentException()
        }
        // In the nested configs this only happens when views is empty, because addIfRoom caps the
        // defaults at views.size.
        if (defaultFields.isEmpty()) {
            throw IllegalArgumentException()
        }
        if (prefsBase == null) {
            throw IllegalArgumentException()
        }
    }

    /**
     * The suffix gives landscape and portrait distinct names, e.g. "omDfRc" becomes "omDfRc_land"
     * in landscape.
     */
    val prefsName = "$prefsBase${if (ctx.resources.getBoolean(R.bool.is_landscape)) "_land" else "_port"}"

    /**
     * Unlike the other configs, this one takes its preference base name from the caller instead of
     * a fixed string.
     */
    class MainFieldConfig(ctx: Context, views: ArrayList<View>, prefsName: String) : FieldConfig(ctx, views, buildDefaults(ctx, views.size), prefsName) {

        companion object {

            /**
             * The call order sets the priority: with 3 views the defaults are [1, 2, 3] and later
             * entries are dropped. This runs before the superclass init, so an empty views list
             * still reaches it.
             */
            private fun buildDefaults(ctx: Context, size: Int): ArrayList<Int> {
                val result = ArrayList<Int>()

                addIfRoom(result, size, 1)
                addIfRoom(result, size, 2)
                addIfRoom(result, size, 3)
                addIfRoom(result, size, 4)
                addIfRoom(result, size, coordFormatDefault(ctx))
                addIfRoom(result, size, 19)
                addIfRoom(result, size, 7)
                addIfRoom(result, size, 8)
                addIfRoom(result, size, 10)
                addIfRoom(result, size, 52)
                addIfRoom(result, size, 14)
                addIfRoom(result, size, 15)
                addIfRoom(result, size, 16)
                addIfRoom(result, size, 18)
                addIfRoom(result, size, 9)
                addIfRoom(result, size, 28)
                addIfRoom(result, size, 12)

                return result
            }
        }
    }
    class RouteFieldConfig(ctx: Context, views: ArrayList<View>) : FieldConfig(ctx, views, buildDefaults(ctx, views.size), "omDfRc") {

        companion object {

            private fun buildDefaults(ctx: Context, size: Int): ArrayList<Int> {
                val result = ArrayList<Int>()

                addIfRoom(result, size, 1)
                addIfRoom(result, size, 24)
                addIfRoom(result, size, 26)
                addIfRoom(result, size, 2)
                addIfRoom(result, size, 7)
                addIfRoom(result, size, coordFormatDefault(ctx))

                return result
            }
        }
    }

    class GoToFieldConfig(ctx: Context, views: ArrayList<View>) : FieldConfig(ctx, views, buildDefaults(ctx, views.size), "omDfGt") {

        companion object {

            private fun buildDefaults(ctx: Context, size: Int): ArrayList<Int> {
                val result = ArrayList<Int>()

                addIfRoom(result, size, 16)
                addIfRoom(result, size, 14)
                addIfRoom(result, size, 7)
                addIfRoom(result, size, 1)
                addIfRoom(result, size, 4)
                addIfRoom(result, size, coordFormatDefault(ctx))

                return result
            }
        }
    }

    class RouteTargetFieldConfig(ctx: Context, views: ArrayList<View>) : FieldConfig(ctx, views, buildDefaults(ctx, views.size), "omDfRt") {

        companion object {

            private fun buildDefaults(ctx: Context, size: Int): ArrayList<Int> {
                val result = ArrayList<Int>()

                addIfRoom(result, size, 16)
                addIfRoom(result, size, 14)
                addIfRoom(result, size, 32)
                addIfRoom(result, size, 7)
                addIfRoom(result, size, 1)
                addIfRoom(result, size, coordFormatDefault(ctx))

                return result
            }
        }
    }

    class MyLocationFieldConfig(ctx: Context, views: ArrayList<View>) : FieldConfig(ctx, views, buildDefaults(ctx, views.size), "omDfLocMe") {

        companion object {

            private fun buildDefaults(ctx: Context, size: Int): ArrayList<Int> {
                val result = ArrayList<Int>()

                // The coordinate format comes first here, so it is kept even when there is only
                // one view.
                addIfRoom(result, size, coordFormatDefault(ctx))
                addIfRoom(result, size, 7)
                addIfRoom(result, size, 33)
                addIfRoom(result, size, 19)
                addIfRoom(result, size, 1)
                addIfRoom(result, size, 3)

                return result
            }
        }
    }

    /**
     * Shared helpers for building the default field lists.
     */
    companion object {

        /**
         * Helper method to add a field index to the list if there's still space.
         *
         * @param defaultFields the list.
         * @param size maximum capacity.
         * @param fieldToAdd the field to add.
         * @return `true` if the field was added.
         */
        fun addIfRoom(defaultFields: ArrayList<Int>, size: Int, fieldToAdd: Int): Boolean {
            // A full list stays unchanged. The callers above ignore the returned flag.
            return if (defaultFields.size < size) {
                defaultFields.add(fieldToAdd)
                true
            } else false
        }

        /**
         * Helper method to translate/evaluate stored default value.
         *
         * @param ctx the caller's context.
         * @return the field index for the coordinate format.
         */
        fun coordFormatDefault(ctx: Context): Int {
            // The preference is read on every call, so the defaults follow its current value
            // whenever a config is built.
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val value = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")
            // Any missing or unrecognised value falls back to 23, the same as
            // "pref_def_coords_latlon".
            return if (value == "pref_def_coords_mgrs") {
                41
            } else if (value == "pref_def_coords_utm") 40 else 23
        }
    }
}
