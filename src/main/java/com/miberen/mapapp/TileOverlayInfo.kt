package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity

/**
 * Used to show info about a tile-overlay
 *
 */
abstract class TileOverlayInfo protected constructor() {

    /**
     * Null until a host assigns it.
     */
    var activity: FragmentActivity? = null

    /**
     * Defaults to no label. Subclasses supply their own.
     */
    open fun getLabel(ctx: Context): String? {
        return null
    }

    /**
     * An item holding a text.
     */
    class TextItem : TileOverlayInfo() {
        var text: String? = null
            private set
    }

    /**
     * An item providing a number of options.
     */
    open class OptionsItem : TileOverlayInfo() {
        open val options: Array<String>?
            get() = null
        open val title: String?
            get() = null
        open val subtitle: String?
            get() = null
        /**
         * Returns null for every index here, with no bounds check.
         */
        open fun getOption(index: Int): String? = null
    }

    /**
     * An item holding a link URL and the resource id of its title.
     */
    class LinkItem(val linkURL: String, private val titleResId: Int = R.string.link) : TileOverlayInfo() {
        override fun getLabel(ctx: Context): String? {
            // A titleResId of -1 means no title resource, and the label falls back to null. The
            // default is the generic link string.
            return if (titleResId != -1) ctx.getString(titleResId) else super.getLabel(ctx)
        }
    }

    /**
     * An item holding an array of values.
     */
    class ArrayItem : TileOverlayInfo() {
        var values: Array<String>? = null
            private set
    }

    /**
     * An item holding a description and an optional description URL.
     */
    open class DescriptionItem(private val desc: String?, val descriptionURL: String? =
            null) : TileOverlayInfo() {

        /**
         * The description is returned as given and may be null.
         */
        override fun getLabel(ctx: Context): String? {
            return desc
        }
    }

    /**
     * An item for a map layer annotation.
     */
    class AnnotationItem(private val annotation: TiledMapLayer.AnnotationInfo, descUrl: String? = null) : DescriptionItem(null, descUrl) {
        /**
         * The description passed up is null, and the label comes from the annotation's string
         * resource instead.
         */
        override fun getLabel(ctx: Context): String {
            return ctx.getString(annotation.annotationResId)
        }
    }

    /**
     * An item providing its own view.
     */
    abstract class ViewItem : TileOverlayInfo() {
        abstract fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup?): View?
    }
}
