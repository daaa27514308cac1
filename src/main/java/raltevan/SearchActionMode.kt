/*
 * Drives a map search bar shown as an action mode over the map activity. When the mode is created
 * it builds the custom view and wires the field: typed text fetches suggestions from
 * SearchRepository, and a submitted query goes to searchAsync. searchAsync runs the repository
 * search on a background dispatcher while the term and a progress indicator are shown, then routes
 * the outcome to a results list, a direct map display or a toast. Submit and the coroutine share
 * searchJob and the ready flag, so a new submit cancels a search that has not finished.
 */
package raltevan

import android.content.Context
import android.database.MatrixCursor
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.geo.AppLog
import app.geo.DeviceUtils
import app.geo.LocationFactory

import app.layers.SearchRepository
import app.layers.WaypointStore

import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.SearchResultCategory

/**
 * Controls the inputs from the search-bar.
 * Auto-completion for Waypoint names as well as names added in search dialog will be active.
 * The search itself is launched as a coroutine.
 */
class SearchActionMode(private val tileMapActivity: BaseMapActivity) : ActionMode.Callback {

    private val ctx = tileMapActivity.applicationContext
    private val provider = SearchRepository.get(ctx)
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var tvSearchTerm: TextView
    private lateinit var searchView: SearchView
    /**
     * Set to false only while a search coroutine is running up to the return of its background
     * search; submit reads it to tell whether searchJob is still working.
     */
    private var ready: Boolean = true
    private var searchJob: Job? = null

    /**
     * Written from the background dispatcher when the repository search throws.
     */
    private var error: Throwable? = null

    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        return false
    }

    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        val inflater = LayoutInflater.from(tileMapActivity)
        val v = inflater.inflate(R.layout.actionmode_search, null, false)
        viewFlipper = v.findViewById(R.id.viewflipper)
        tvSearchTerm = v.findViewById(R.id.tvSearchTerm)
        searchView = v.findViewById(R.id.searchview)
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Cancels an unfinished search so its results cannot be handled after the new one
                // starts.
                if (searchJob != null && !ready) searchJob?.cancel()

                searchAsync(query)

                //Hide keyboard
                val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchView.windowToken, 0)

                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Blank text skips the repository query, and returning false leaves the change to
                // SearchView's default handling.
                if (newText.isBlank()) return false

                val cursor = provider.suggest(ctx, newText)
                // A non-empty cursor is handed to a new adapter, which then owns it, while an
                // empty one is closed here because nothing else holds it.
                return if (cursor.count > 0) {
                    searchView.setSuggestionsAdapter(SearchRepository.SuggestionCursorAdapter(tileMapActivity, cursor))
                    true
                } else {
                    cursor.close()
                    false
                }
            }
        })

        searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
            override fun onSuggestionSelect(position: Int): Boolean {
                return false
            }

            override fun onSuggestionClick(position: Int): Boolean {
                // CursorAdapter.getItem returns the cursor moved to the clicked row, so the reads
                // below come from that suggestion.
                val cursor = searchView.suggestionsAdapter.getItem(position) as MatrixCursor

                val suggestion = cursor.getString(cursor.getColumnIndex("term"))
                val type = cursor.getInt(
                    cursor.getColumnIndex(
                        "sugType"
                    )
                )
                when (type) {
                    // waypoint suggestion
                    2 -> {
                        val id = cursor.getLong(cursor.getColumnIndex("itemId"))
                        // If no waypoint matches the id, nothing is selected, but the selection
                        // action mode is still finished.
                        val wp = WaypointStore.get(ctx).findById(id)

                        if (wp != null) {
                            tileMapActivity.onWaypointsSelected(arrayListOf(wp))
                        }
                        tileMapActivity.getMapEventHandler()?.getSelectionActionMode()?.finish()
                    }
                    else -> searchView.setQuery(suggestion, true)
                }
                return true
            }
        })

        actionMode.customView = v
        searchView.requestFocus()

        tileMapActivity.showToolbarHint()

        return true
    }

    /**
     * Restores the toolbar insets and clears the handler's selection action mode, because that
     * mode is ending.
     */
    override fun onDestroyActionMode(actionMode: ActionMode) {
        tileMapActivity.applyToolbarInsets()
        tileMapActivity.getMapEventHandler()?.setSelectionActionMode(null)
    }

    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        return false
    }

    private fun searchAsync(term: String) {
        // The location is read once, so the search and openSearchResults receive the same value.
        val location = LocationFactory.getCurrentLocation(ctx)

        // This scope is not tied to the activity's lifecycle, which is why the activity is checked
        // before any UI work after the search.
        searchJob = CoroutineScope(Dispatchers.Main).launch {
            ready = false

            tvSearchTerm.text = term.trim()
            viewFlipper.displayedChild = 1
            tileMapActivity.showProgressFragment(ctx.getString(R.string.searching))

            // The visible bounds are read on the main thread before the search moves to the
            // background dispatcher.
            val boundingBox = tileMapActivity.mapView.getVisibleBoundingBox()
            val results = withContext(Dispatchers.Default) {
                var results: ArrayList<SearchResultCategory>? = null

                // On an exception, results stays null, so the outcome is the same "no results"
                // toast as an empty search.
                try {
                    results = provider.search(
                        ctx, term, boundingBox,
                        lastKnownLocation = location
                    )
                } catch (e: Exception) {
                    AppLog.logException(e)
                    error = e
                }

                results
            }

            // ready is cleared before the liveness check, so a later submit does not try to cancel
            // this job even if the activity is gone.
            ready = true
            if (!DeviceUtils.isActivityAlive(tileMapActivity)) return@launch

            tileMapActivity.hideProgressFragment()
            tileMapActivity.getMapEventHandler()?.getSelectionActionMode()?.finish()

            // Two categories, or one category holding three results, open the results list, while
            // one category holding one result goes straight onto the map.
            if (results == null || results.isEmpty()) {
                Toast.makeText(
                    ctx,
                    ctx.getString(R.string.no_results_for_term, term),
                    Toast.LENGTH_SHORT
                ).show()
            } else if ((results.size > 1) || (results[0].results.size > 1)) {
                tileMapActivity.openSearchResults(term, location, results)
            } else {
                tileMapActivity.showSearchResultsOnMap(listOf(results.first().results.first()))
            }
        }
    }
}
