/*
 * ArrayAdapter for BrowseItem rows that finds items by their id and reports that id as a stable
 * item id. It also holds a folder callback for subclasses to invoke.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.widget.ArrayAdapter
import com.miberen.mapapp.FolderItemCallback
import app.track.BrowseItem
import app.geo.AppLog

/**
 * Basic adapter for items implementing [BrowseItem].
 */
open class ItemAdapter<T : BrowseItem> : ArrayAdapter<T> {

    protected var listener: FolderItemCallback<T>? = null
        private set

    constructor(ctx: Context) : super(ctx, -1)

    constructor(ctx: Context, items: ArrayList<T>) : super(ctx, -1, items)

    constructor(ctx: Context, items: List<T>, layoutResId: Int) : super(ctx, layoutResId, items)

    /**
     * Linear scan that skips null items and returns the first match, so with duplicate ids the
     * later items are never found.
     */
    fun findById(id: Long): T? {
        for (i in 0 until count) {
            getItem(i)?.run {
                if (this.id == id) {
                    return this
                }
            }
        }
        return null
    }

    fun indexOfId(id: Long): Int {
        for (i in 0 until count) {
            // Unlike findById, a null item here throws a NullPointerException. Returns -1 when no
            // item has the id.
            if (getItem(i)!!.id == id) {
                return i
            }
        }
        return -1
    }

    fun setFolderItemCallback(l: FolderItemCallback<T>) {
        listener = l
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getItemId(position: Int): Long {
        // Returns -1 for a position at or past count or for a null item. An out-of-range access is
        // logged instead of thrown.
        var result = -1L
        try {
            if (position < count) {
                val item = getItem(position)
                if (item != null) {
                    result = item.id
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            AppLog.logError(e)
        }
        return result
    }
}
