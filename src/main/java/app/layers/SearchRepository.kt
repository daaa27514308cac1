/*
 * Runs a place search across a fixed list of providers in parallel, groups the hits by category,
 * labels them for display, and keeps a SQLite history of search terms that also feeds type-ahead
 * suggestions. The constructor opens the history database and builds the provider lists once.
 * search calls searchAllProviders, which submits one task per provider to a fresh thread pool,
 * collects every task's output in one shared synchronized list and waits up to five seconds. The
 * merged hits are then grouped by category, sorted, labeled and cached in lastSearch, while
 * suggest merges history, waypoint, city and extra-provider matches into a MatrixCursor that
 * SuggestionCursorAdapter renders.
 */
package app.layers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.ConnectivityManager
import android.provider.BaseColumns
import android.view.View
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.cursoradapter.widget.SimpleCursorAdapter
import app.geo.AppLog
import app.geo.NetworkUtils
import app.track.BoundingBox
import com.miberen.mapapp.SearchResultCategory as CategorizedSearchResults
import com.miberen.mapapp.CityDatabase
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.OfflineCitySearch
import com.miberen.mapapp.R
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.WaypointSearchProvider
import geocode.CoordinatePluginSearchProvider
import geocode.CoordinateLatLonSearchProvider
import geocode.CoordinateSearch
import geocode.GoogleGeocoderSearchProvider
import geocode.MgrsSearchProvider
import geocode.NominatimSearchProvider
import geocode.PhotonSearch
import geocode.SearchProvider
import geocode.SearchResult
import geocode.UtmSearchProvider
import plugin.CoordinatePlugin
import plugin.ProviderCollector
import extra.ExtraSearch
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

/**
 * The constructor is private, so instances come from the companion SingletonHolder, which builds
 * one from a Context.
 */
class SearchRepository private constructor(ctx: Context) {
    /**
     * Creates non-daemon [Thread]s with minimum priority used for searches.
     */
    class SearchThreadFactory : ThreadFactory {

        /**
         * Read once when the factory is built; when it is present, its thread group is used for
         * every thread the factory creates.
         */
        private val securityManager: SecurityManager? = System.getSecurityManager()
        private val group: ThreadGroup
        /**
         * Used only to name threads "1", "2", ... in creation order; being atomic, concurrent
         * calls to newThread never get the same number.
         */
        private val threadNumber = AtomicInteger(1)

        init {
            // Falls back to the group of the thread constructing the factory when no security
            // manager is installed.
            group = securityManager?.threadGroup ?: Thread.currentThread().threadGroup
        }

        override fun newThread(r: Runnable): Thread {
            // A stack size of 0 lets the VM choose its default.
            val t = Thread(group, r, (threadNumber.getAndIncrement()).toString(), 0)
            // A new thread inherits the daemon flag of the thread that creates it, so the flag is
            // cleared to keep every worker non-daemon.
            if (t.isDaemon)
                t.isDaemon = false

            // Minimum priority lets search work yield CPU to other threads of the app.
            t.priority = Thread.MIN_PRIORITY

            return t
        }
    }

    /**
     * Maps the cursor's term and sugType columns to text1 and text2 of the suggestion layout; the
     * cursor must also have an _id column, as the one built by suggest does.
     */
    class SuggestionCursorAdapter(ctx: Context, c: Cursor) : SimpleCursorAdapter(
        ctx,
        R.layout.suggestionItem,
        c,
        arrayOf("term", "sugType"),
        intArrayOf(
            android.R.id.text1,
            android.R.id.text2
        ),
        0
     ) {
        init {
            // Without this binder the integer sugType would be shown as plain number text.
            setViewBinder(SuggestionViewBinder())
        }

        /**
         * Binds the suggestion term and a label for the suggestion type.
         */
        class SuggestionViewBinder: ViewBinder {

            override fun setViewValue(view: View, cursor: Cursor, columnIndex: Int): Boolean {
                // Column indices are looked up on each call, so the binder does not depend on
                // column order.
                if (columnIndex == cursor.getColumnIndex("term")) {
                    (view as TextView).text = cursor.getString(columnIndex)
                    return true
                }

                if (columnIndex == cursor.getColumnIndex("sugType")) {
                    val sugType = cursor.getInt(columnIndex)

                    val label = view.context.run {
                        // Type 1 (city) and any other unlisted type map to null, which hides the
                        // second line.
                        when (sugType) {
                            0 -> getString(R.string.searchHistory)
                            2 -> getString(R.string.waypoints)
                            10 -> getString(R.string.externalSuggestions)
                            11 -> getString(R.string.extraProvider)
                            else -> null
                        }
                    }
                    // A missing or blank label collapses the row to the term line only.
                    if (label != null && label.isNotBlank()) {
                        (view as TextView).text = label
                        // Set explicitly because list rows are recycled and a reused view may
                        // still be GONE from a previous row.
                        view.visibility = View.VISIBLE
                    } else {
                        view.visibility = View.GONE
                    }
                    return true
                }
                // Returning false leaves any other column to SimpleCursorAdapter's default
                // binding.
                return false
            }
        }
    }

    /**
     * A set of search results for a query.
     */
    open class SearchResults<T>(
        private val query: String,
        private val location: Location?,
        val results: ArrayList<T>)

    /**
     * Snapshot of a finished search that flattens every category's results into one list, keeping
     * category order, and counts them.
     */
    class CachedSearch(query: String, location: Location?, results: ArrayList<CategorizedSearchResults>):
            SearchResults<CategorizedSearchResults>(query, location, results) {

        private val allResults = ArrayList<SearchResult>()
        private val totalCount: Int

        init {
            var count = 0
            for (cat in results) {
                allResults.addAll(cat.results)
                count += cat.results.size
            }

            // Ends equal to allResults.size, because each loop step adds the same results that it
            // counts.
            totalCount = count
        }
    }

    /**
     * reset first runs the holder's own reset and then resets CityDatabase, so both are cleared
     * together.
     */
    companion object : SingletonHolder<SearchRepository, Context>(::SearchRepository) {
        private val SUGGESTION_COLUMNS = arrayOf(BaseColumns._ID, "term", "time")

        override fun reset() {
            super.reset()
            CityDatabase.reset()
        }
    }

    /**
     * The application context is kept instead of ctx, so this long-lived object holds no reference
     * to an Activity.
     */
    private val appContext: Context = ctx.applicationContext

    /**
     * Opened as writable once in init and shared by history writes, suggestion reads, counting and
     * clearing.
     */
    private val database: SQLiteDatabase

    /**
     * Tasks are submitted in the order providers are added here, and the size of this list also
     * sets the thread pool size.
     */
    private val searchProviders = ArrayList<SearchProvider>()

    /**
     * Any of these characters in the typed text skips all suggestion lookups; for example "a%" or
     * "x_y" would otherwise act as LIKE wildcards.
     */
    private val specialCharPattern: Pattern = Pattern.compile("[!@#$%&*()_+=|<>?{}\\[\\]~-]")

    /**
     * These providers run only when a last known location is given, and they receive it as an
     * extra argument.
     */
    private val geoProviders = ArrayList<SearchProvider>()

    /**
     * With core and max both equal to the general provider count and an unbounded queue, any task
     * beyond that count, such as a location-based one, waits for a free thread.
     */
    private val maxPoolSize: Int

    private val corePoolSize: Int

    private val connectivityManager: ConnectivityManager

    /**
     * 26 letters, so index 26 wraps back to 'a'.
     */
    private val labelLetters = arrayOf('a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
            'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z')

    /**
     * Replaced at the end of every search call, even when the result is empty.
     */
    var lastSearch: CachedSearch? = null
        private set
    var previousSearch: CachedSearch? = null
        private set

    /**
     * Creates a [SQLiteOpenHelper] for the search DB.
     */
    private class SearchDatabaseHelper(ctx: Context) : SQLiteOpenHelper(ctx, "search.db", null, 1) {

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        }

        /**
         * Runs only when search.db is first created; IF NOT EXISTS makes a repeated run harmless.
         */
        override fun onCreate(db: SQLiteDatabase) {
            val sb = StringBuilder()
            sb.append("CREATE TABLE IF NOT EXISTS searches (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,")
            sb.append("time INTEGER NOT NULL,")
            sb.append("term TEXT NOT NULL")
            sb.append(");")

            db.execSQL(sb.toString())
        }

    }

    init {
        // Opening the database here triggers onCreate on first use, so the searches table exists
        // before any query.
        database = SearchDatabaseHelper(appContext).writableDatabase

        // all the search providers
        searchProviders.apply {
            // If the offline city provider fails to build, the error is logged and the remaining
            // providers still load.
            try {
                add(OfflineCitySearch(appContext))
            } catch (e: Exception) {
                AppLog.logError(e)
            }

            add(CoordinateLatLonSearchProvider())
            add(UtmSearchProvider())
            add(MgrsSearchProvider())

            // add the available coordinate plugins after the internal providers
            try {
                // Plugins come from the tile cache of the app specifics. Only CoordinatePlugin
                // instances that report themselves available are wrapped, and any exception leaves
                // just the built-in providers.
                MapAppSpecificsLoader.getSpecifics(appContext).getTileCache(appContext)
                        .collect(ProviderCollector()).also { pList ->
                            if (pList.isNotEmpty()) {
                                pList.forEach {
                                    if (it is CoordinatePlugin && it.isAvailable()) {
                                        add(CoordinatePluginSearchProvider(it))
                                    }
                                }
                            }
                        }
            } catch (e: Exception) {
                AppLog.logError(e)
            }

            // Online geocoders and the waypoint provider are added after the plugins, completing
            // the list in submission order.
            add(PhotonSearch())
            add(NominatimSearchProvider())
            add(GoogleGeocoderSearchProvider())
            add(WaypointSearchProvider())
        }

        // the providers that need a location
        geoProviders.apply {
            add(CoordinateSearch())
        }

        // Read after every provider has been added, so the pool gets one core thread per general
        // provider, plugins included.
        maxPoolSize = searchProviders.size
        corePoolSize = maxPoolSize

        connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Labels depend on how many categories there are, so this runs after grouping and category
     * sorting in search. With 2 categories, the third result of the second category gets "2c";
     * with one category it gets "3".
     */
    private fun assignLabels(bList: ArrayList<CategorizedSearchResults>) {
        val catCount = bList.size

        var catIndex = 0
        for (b in bList) {
            var sInCat = 0
            for (sr in b.results) {
                sr.label = formatLabel(catIndex, sInCat, catCount)
                sInCat++
            }
            catIndex++
        }
    }

    /**
     * Returns 'true' if the given string contains special [Char]s.
     */
    private fun containsSpecialChars(s: String): Boolean {
        // find succeeds on a match anywhere in the string, not only on a full match.
        return specialCharPattern.matcher(s).find()
    }

    /**
     * Create the thread pool executer.
     */
    private fun createExecutor(): ThreadPoolExecutor = ThreadPoolExecutor(corePoolSize,
            maxPoolSize, 5000L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>()).apply {
        // Every call builds a new pool whose factory numbers its threads from 1 again.
        threadFactory = SearchThreadFactory()
    }

    /**
     * Get the label letter for the given index, starting over after the last letter.
     */
    private fun letterAt(i: Int): Char {
        // For i = 27 the index is 27 % 26 = 1, which gives 'b'.
        return labelLetters[i % labelLetters.size]
    }

    /**
     * Formats the label for the search results.
     */
    private fun formatLabel(catIndex: Int, srIndex: Int, catsLen: Int): String {
        // With several categories the label is the 1-based category number plus a result letter,
        // e.g. catIndex 0 and srIndex 2 give "1c". With a single category it is a 1-based number,
        // e.g. srIndex 2 gives "3".
        return if (catsLen > 1)
            "${catIndex + 1}${letterAt(srIndex)}"
        else
            "${srIndex + 1}"
    }

    /**
     * Search all providers in a thread pool.
     *
     * @param ctx The context.
     * @param name The name of the search result.
     * @param bbox The bounding box.
     * @param lastKnownLocation The last know location (optional).
     * @param sort Sort the results.
     * @return A list of [SearchResult] or 'null' if no provider could be used or the search was interrupted.
     */
    private fun searchAllProviders(ctx: Context, name: String, bbox: BoundingBox,
                                   lastKnownLocation: Location?, sort: Boolean): ArrayList<SearchResult>? {
        // When the device is online every provider runs; when offline, only providers whose
        // isEnabled returns true run.
        val doSearch = NetworkUtils.isOnline(ctx)

        // A new executor is built per search and shut down below, so no worker threads carry over
        // between searches.
        val executor = createExecutor()

        // Shared by all tasks; every access goes through synchronized(resultList), including the
        // copy made after the wait.
        val resultList = ArrayList<SearchResult>()

        var someProviderWasEnabled = false
        for (gsp in searchProviders) {
            if (doSearch || gsp.isEnabled()) {
                someProviderWasEnabled = true
                executor.submit { runSearchProvider(gsp, ctx, name, bbox, resultList) }
            }
        }

        // Location-based providers are submitted only when a location is known, because
        // runGeoSearch requires a non-null location.
        if (lastKnownLocation != null) {
            for (gsp2 in geoProviders) {
                if (doSearch || gsp2.isEnabled()) {
                    someProviderWasEnabled = true
                    executor.submit { runGeoSearch(gsp2, ctx, name, bbox, lastKnownLocation, resultList) }
                }
            }
        }

        // Null rather than an empty list tells the caller that no provider was eligible to run.
        if (!someProviderWasEnabled) {
            return null
        }

        try {
            // shutdown lets the queued tasks finish but accepts no new ones. awaitTermination then
            // blocks for at most five seconds, after which whatever has been gathered is used even
            // if some providers are still running.
            executor.shutdown()
            executor.awaitTermination(5000L, TimeUnit.MILLISECONDS)

            val finalList = ArrayList<SearchResult>()
            // Copying under the lock gives a stable snapshot, since tasks still running after the
            // timeout may keep adding to resultList.
            synchronized(resultList) { finalList.addAll(resultList) }
            if (sort) {
                sortResults(finalList, lastKnownLocation, name)
            } else if (lastKnownLocation != null) {
                for (sr in finalList) {
                    sr.distance = sr.location.distanceTo(lastKnownLocation)
                }
            }

            // Only searches that found something are saved to history, and trimming makes " foo"
            // and "foo" the same entry.
            if (finalList.isNotEmpty()) {
                recordSearchTerm(name.trim())
            }

            return finalList
        } catch (e: InterruptedException) {
            AppLog.logError(e)
        }

        return null
    }

    /**
     * Geo search provider runner method.
     */
    private fun runGeoSearch(geoSearch: SearchProvider, ctx: Context, name: String, bbox: BoundingBox, location: Location, results: ArrayList<SearchResult>) {
        // Here the lock is taken per result, whereas runSearchProvider holds it for its whole
        // batch. Either way the contains check and the add happen together, so a result equal to
        // one already present, by SearchResult.equals, is dropped.
        geoSearch.search(ctx, name, bbox, location)?.also { res ->
            if (res.isNotEmpty()) {
                res.forEach { sr ->
                    synchronized(results) {
                        if (!results.contains(sr)) {
                            results.add(sr)
                        }
                    }
                }
            }
        }
    }

    /**
     * Search provider runner method.
     */
    private fun runSearchProvider(geoSearch: SearchProvider, ctx: Context, name: String,
                                  bbox: BoundingBox, results: ArrayList<SearchResult>) {
        // A null or empty answer from the provider adds nothing.
        geoSearch.search(ctx, name, bbox)?.also { res ->
            if (res.isNotEmpty()) {
                synchronized(results) {
                    res.forEach { sr ->
                        if (!results.contains(sr)) {
                            results.add(sr)
                        }
                    }
                }
            }
        }
    }

    /**
     * Record a search term. If the term is already present the time field is updated.
     *
     * @param term The search term.
     */
    private fun recordSearchTerm(term: String) {
        val vals = ContentValues()
        var update = false
        // Matching is case-insensitive through COLLATE NOCASE, so searching "Paris" after "paris"
        // only refreshes the time of the existing row, which keeps its first spelling.
        database.rawQuery("SELECT _id , term FROM searches WHERE term =? COLLATE NOCASE;", arrayOf(term)).use { c ->
            if (c.moveToFirst()) {
                update = true
                val id = c.getLong(c.getColumnIndex(BaseColumns._ID))

                vals.put("time", System.currentTimeMillis())
                // Only the first matching row is updated.
                database.update("searches", vals, "_id=?", arrayOf(id.toString()))
                AppLog.debugLog("Search term $term already present, db entry updated...")
            }
        }

        if (!update) {
            vals.put("time", System.currentTimeMillis())
            vals.put("term", term)
            database.insert("searches", "term", vals)
        }
    }

    /**
     * Sort the list of [CategorizedSearchResults].
     */
    private fun sortCategories(bList: ArrayList<CategorizedSearchResults>) {
        // Sorts in place by category relevance, smallest first.
        bList.sortWith(CategoryComparator())
    }

    /**
     * Sort the search results.
     */
    private fun sortResults(resultList: ArrayList<SearchResult>?, currLocation: Location?, searchTerm: String) {
        if (resultList == null) return

        // With a location, each result gets its distance and the nearest comes first. Without one,
        // results are ranked by how closely their name matches the term.
        val rComp = if (currLocation != null) {
            for (sr in resultList) {
                sr.distance = sr.location.distanceTo(currLocation)
            }
            DistanceComparator()
        } else {
            SearchTermComparator(searchTerm)
        }

        resultList.sortWith(rComp)
    }

    /**
     * Delete the search history.
     */
    fun clearSearchHistory() {
        // Removes every row but keeps the table; AUTOINCREMENT ids continue from their previous
        // maximum.
        database.execSQL("delete from searches")
    }

    /**
     * Search suggestions.
     *
     * Suggestion types: 0 search history, 1 city, 2 waypoint, 11 extra provider.
     *
     * @param text The search term.
     * @return A [Cursor] with the suggestions.
     */
    fun suggest(ctx: Context, text: String): Cursor {
        // Being a set of data class values, a suggestion with the same term, type and item id from
        // two sources appears once, but the same term with different types appears once per type.
        val sugList = HashSet<SearchSuggestion>()
        // Blank input or any special character skips every lookup, and an empty cursor with all
        // its columns is returned.
        if (text.isNotBlank() && !containsSpecialChars(text)) {
            try {
                // Prefix match: "ber" matches "Berlin", since SQLite LIKE ignores ASCII case by
                // default.
                database.query("searches", arrayOf("term"),
                        "term LIKE ?",
                        arrayOf("$text%"), null, null, null).use { c ->
                    while (c.moveToNext()) {
                        val s = c.getString(c.getColumnIndex("term"))
                        sugList.add(SearchSuggestion(s, 0))
                    }
                }

                // now try the waypoint database
                WaypointStore.factory.get(ctx).database.query("waypoints", arrayOf("name", BaseColumns._ID),
                        "name LIKE ?",
                        arrayOf("$text%"), null, null, null)?.use { c ->
                    while (c.moveToNext()) {
                        val s = c.getString(c.getColumnIndex("name"))
                        // Waypoint suggestions carry their row _id as itemId, while the other
                        // types keep the default -1.
                        val itemId = c.getLong(c.getColumnIndex(BaseColumns._ID))
                        sugList.add(SearchSuggestion(s, 2, itemId))
                    }
                }

                // next we try the city database
                MapAppSpecificsLoader.getSpecifics(ctx)

                // City rows stop being added once the set holds 25 entries in total, counting
                // history and waypoint suggestions added before; history and waypoint rows have no
                // such limit.
                CityDatabase.get(ctx).database.query("cities", arrayOf("label"),
                        "label LIKE ?",
                        arrayOf("$text%"), null, null, null)?.use { c ->
                    while (c.moveToNext() && sugList.size < 25) {
                        val s = c.getString(c.getColumnIndex("label"))
                        sugList.add(SearchSuggestion(s, 1))
                    }
                }

                // next we check the more or less 'static' sources
                if (isExtraProviderEnabled(ctx)) {
                    // ExtraSearch is queried only when it reports ready, and its suggestions are
                    // typed 11.
                    ExtraSearch.takeIf { it.isReady }?.get(ctx)?.apply {
                        suggestions(text).forEach { t: String ->
                            sugList.add(SearchSuggestion(t, 11))
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure is logged, and the suggestions collected before it are still
                // returned.
                AppLog.logError(e)
            }
        }

        // _id here is a 0-based running index that cursor adapters require, not a database id.
        val mc = MatrixCursor(arrayOf(BaseColumns._ID, "term", "sugType", "itemId"))
        var id = 0

        // Sorted with plain String.compareTo, which is case-sensitive, so uppercase initials come
        // before lowercase ones.
        sugList.sortedWith(SuggestionTermComparator()).forEach { st ->
            mc.newRow().apply {
                add(BaseColumns._ID, id++)
                add("term", st.term)
                add("sugType", st.type)
                add("itemId", st.itemId)
            }
        }

        return mc
    }

    /**
     * Get the number of recorded searches.
     */
    fun countSearches(): Int {
        try {
            return database.compileStatement("SELECT COUNT(_id) FROM searches").use { it.simpleQueryForLong().toInt() }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        // -1 signals that the count query failed, which a caller can tell apart from the 0 of an
        // empty history.
        return -1
    }

    /**
     * Is the 'Extra search provider' enabled?
     */
    fun isExtraProviderEnabled(ctx: Context): Boolean {
        return false
    }

    /**
     * Run the search.
     * @param ctx The context.
     * @param searchTerm The search term.
     * @param mapViewBounds The map's current bounds.
     * @param lastKnownLocation The last known location (if available).
     *
     * @return ArrayList<CategorizedSearchResults>
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox,
               lastKnownLocation: Location?): ArrayList<CategorizedSearchResults> {
        val resultList = ArrayList<CategorizedSearchResults>()

        // Unsorted here because sorting happens per category below. A null result (no usable
        // provider, or interrupted) and an empty one both lead to an empty list.
        val results = searchAllProviders(ctx, searchTerm, mapViewBounds, lastKnownLocation, false)
        if (results != null && results.isNotEmpty()) {
            val catMap = HashMap<String, CategorizedSearchResults>()

            // position records each result's 1-based order in the merged provider output, before
            // any sorting.
            var position = 1
            results.forEach { sr ->
                sr.position = position++

                val key = sr.category
                val b: CategorizedSearchResults
                if (catMap.containsKey(key)) {
                    b = catMap[key] as CategorizedSearchResults
                    b.results.add(sr)
                    // relevance ends up as the distance of the last result added to the category,
                    // e.g. distances 900 then 200 give 200. It only matters with a location,
                    // because only then are distances set and categories sorted.
                    b.relevance = sr.distance
                } else {
                    b = CategorizedSearchResults(key)
                    b.results.add(sr)
                    b.relevance = sr.distance
                    catMap[key] = b
                }
            }

            // sort results per provider/category
            catMap.keys.forEach { k ->
                catMap[k]?.also { b ->
                    sortResults(b.results, lastKnownLocation, searchTerm)
                    // Categories are added in HashMap iteration order, which is unspecified unless
                    // sortCategories reorders them below.
                    resultList.add(b)
                }
            }

            // Categories are ordered by relevance only when a location is known; otherwise they
            // keep map order.
            if (resultList.isNotEmpty() && lastKnownLocation != null) {
                sortCategories(resultList)
            }

            // Runs last so labels reflect the final order of categories and of the results within
            // them.
            assignLabels(resultList)
        }

        // cache the results
        lastSearch = CachedSearch(searchTerm, lastKnownLocation, resultList)

        return resultList
    }

    // Search Result Comparators & Search Suggestions

    /**
     * Used to sort by distance to current location in a collection of [CategorizedSearchResults].
     */
    class CategoryComparator : Comparator<CategorizedSearchResults> {

        override fun compare(sr0: CategorizedSearchResults, sr1: CategorizedSearchResults): Int {
            // Ascending, so the category with the smallest relevance distance comes first.
            return sr0.relevance.compareTo(sr1.relevance)
        }
    }

    /**
     * Sort by distance to current location in a collection of [SearchResult].
     */
    class DistanceComparator : Comparator<SearchResult> {

        override fun compare(sr0: SearchResult, sr1: SearchResult): Int {
            // Ascending, so the nearest result comes first.
            return sr0.distance.compareTo(sr1.distance)
        }
    }

    /**
     * Sort by search result name field in a collection of [SearchResult].
     */
    class SearchTermComparator(searchTerm: String) : Comparator<SearchResult> {

        /**
         * Lowercased once with Locale.ROOT, so matching ignores case and does not depend on the
         * device language.
         */
        private val query = searchTerm.lowercase(Locale.ROOT)

        override fun compare(isr0: SearchResult, isr1: SearchResult): Int {
            val str0 = isr0.name.lowercase(Locale.ROOT)
            val str1 = isr1.name.lowercase(Locale.ROOT)

            // Only whether these equal zero is used; their sign plays no part.
            val v0 = query.compareTo(str0)
            val v1 = query.compareTo(str1)

            // Ranks exact name matches first, then names starting with the query, then names
            // containing it, and orders the rest alphabetically; the large constants only supply
            // the sign. For query "rome": "Rome", then "Romeo", then "Gare de Rome".
            when {
                v0 == 0 -> return Integer.MIN_VALUE + 1
                v1 == 0 -> return Integer.MAX_VALUE
                str0.startsWith(query) -> return Integer.MIN_VALUE + 2
                str1.startsWith(query) -> return Integer.MAX_VALUE - 1
                str0.contains(query) -> return Integer.MIN_VALUE + 3
                str1.contains(query) -> return Integer.MAX_VALUE - 2
                else -> return str0.compareTo(str1)
            }
        }
    }

    /**
     * A search suggestion with its type and an optional item id.
     */
    private data class SearchSuggestion(val term: String, val type: Int, val itemId: Long = -1L)

    /**
     * Sort by the search term.
     */
    private class SuggestionTermComparator : Comparator<SearchSuggestion> {
        /**
         * Compares terms case-sensitively; type and item id do not affect the order.
         */
        override fun compare(sr0: SearchSuggestion, sr1: SearchSuggestion): Int {
            return sr0.term.compareTo(sr1.term)
        }
    }
}
