package app.track

import app.overlay.ItemSource

/**
 * Item to browse in lists.
 *
 * @property isFolder Whether this item is a folder.
 * @property isSelected Be checked during selection.
 */
open class BrowseItem(
    override var id: Long, name: String?,
    var isFolder: Boolean
) : Identifiable {

    /**
     * @return The name.
     */
    var name: String

    /**
     * Set to a suitable value as needed.
     */
    var sortKey: Long = -1

    var modifiedTime: Long = -1

    /** The folder holding the item (stored as parentId); the same value as [sortKey]. */
    var parentId: Long
        get() = sortKey
        set(value) { sortKey = value }

    /** The item's sync id (stored as global_id); the same value as [modifiedTime]. */
    var globalId: Long
        get() = modifiedTime
        set(value) { modifiedTime = value }

    var isSelected = false

    protected var extras: MutableMap<String, Any>? = null

    init {
        // Null becomes an empty name and surrounding whitespace is dropped, so name is never null;
        // e.g. " Docs " is stored as "Docs".
        this.name = name?.trim() ?: ""
    }

    /**
     * Get the extra data.
     *
     * @param key The key to look for.
     * @return The value object or "null".
     */
    fun getExtra(key: String): Any? {
        return extras?.get(key)
    }

    fun hasExtra(key: String): Boolean {
        return extras?.containsKey(key) == true
    }

    /**
     * Adds some extra data.
     *
     * @param key  The key to add.
     * @param data The associated data.
     */
    fun putExtra(key: String, data: Any) {
        // The map is created on the first put, so getExtra and hasExtra must cope with extras
        // still being null.
        if (null == extras) {
            extras = HashMap()
        }
        extras!![key] = data
    }

    override fun toString(): String {
        return name
    }

    companion object {

        fun buildList(
            dbItemProvider: ItemSource, rootFolderLabel: String = "-"
        ): ArrayList<BrowseItem> {
            val list = ArrayList<BrowseItem>()

            val items = dbItemProvider.items
            if (items.isNotEmpty()) {
                // The root entry with id -1 is added only when the source returns items; an empty
                // source yields an empty list.
                list.add(BrowseItem(-1L, rootFolderLabel, true))
                list.addAll(items)
            }

            return list
        }

        fun toIdArray(items: List<BrowseItem>?): LongArray? {
            // Null or empty input returns null, not an empty array; ids keep the list order.
            if (null != items && items.isNotEmpty()) {

                val ids = LongArray(items.size)
                for (idx in ids.indices) {
                    ids[idx] = items[idx].id
                }
                return ids
            }

            return null
        }
    }
}
