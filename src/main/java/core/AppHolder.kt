package core

import android.content.Context

/**
 * App-wide data shared between screens: the search groups (a group name with the search terms
 * under it) that the search picker offers. Groups are registered at run time.
 */
class AppHolder private constructor(ctx: Context) {

    private val groups = LinkedHashMap<String, List<String>>()

    @Synchronized
    fun putGroup(name: String, terms: List<String>) {
        groups[name] = ArrayList(terms)
    }

    @Synchronized
    fun groupsMap(): Map<String, List<String>> = LinkedHashMap(groups)

    companion object {
        val instance = com.miberen.mapapp.SingletonHolder<AppHolder, Context> { AppHolder(it.applicationContext) }
    }
}
