/*
 * Lists suggested maps for a position given as "lat" and "lon" intent extras. If either extra is
 * missing, it opens the map browsing activity instead. onCreate asks the view model to check its
 * list for that position and observes the suggestions it emits. Each emitted list goes through
 * bindSuggestions, which installs a new SearchResultAdapter. The adapter fills each row's holder
 * with a name and a formatted size, and passes taps back through a lambda that here only shows the
 * result's url in a toast.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.geo.UnitFormatter

/**
 * Simple activity only to suggest Mapsforge maps
 */
class SuggestMapsforgeMapsActivity : AppCompatActivity() {

    private val viewModel by viewModels<SuggestViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val b = intent.extras
        // Both keys must exist, because Bundle.getDouble returns 0.0 for a missing key, so a
        // missing extra would silently ask for suggestions at latitude or longitude 0.
        if (b == null || b.containsKey("lat").not() || b.containsKey("lon").not()) {
            startActivity(Intent(this, BrowseMapsforgeMapsFragmentActivity::class.java))
            finish()
            // The return keeps the rest of onCreate from inflating a layout and starting a lookup
            // in an activity that is already finishing.
            return
        }

        setContentView(R.layout.a_search_suggestions)
        val rv = findViewById<RecyclerView>(R.id.search_suggestions_recyclerview).apply {
            layoutManager = LinearLayoutManager(this@SuggestMapsforgeMapsActivity)
        }

        // The observer is tied to the activity's lifecycle, and every new list replaces the whole
        // adapter rather than updating the old one.
        viewModel.getSuggestions().observe(this, { results ->
            bindSuggestions(rv, this@SuggestMapsforgeMapsActivity, results)
        })

        // Both values are present here because the guard above returned early otherwise.
        viewModel.checkListUpdate(b.getDouble("lat"), b.getDouble("lon"))
    }

    companion object {

        private fun bindSuggestions(
            rv: RecyclerView,
            ctx: Context,
            results: List<MapSearchResult>
        ) {
            // The lambda gets the clicked MapSearchResult.
            rv.adapter = SearchResultAdapter(ctx, results) {
                Toast.makeText(ctx, it.url, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Adapter for presenting search results in list
     */
    private class SearchResultAdapter(
        private val context: Context,
        private val results: List<MapSearchResult>,
        private val onResultClick: (MapSearchResult) -> Unit
    ) : RecyclerView.Adapter<SearchResultViewHolder>() {

        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
            val view = inflater.inflate(
                R.layout.listitem_mapsforge_map,
                parent, false
            )
            return SearchResultViewHolder(view)
        }

        override fun getItemCount(): Int = results.size

        override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
            val searchResult = results[position]
            holder.nameView.text = searchResult.name
            // UnitFormatter turns the raw size into display text and needs the context for that.
            holder.sizeView.text = UnitFormatter.formatBytesText(context, searchResult.size)

            // The listener is set again on every bind, so a recycled row reports the result now at
            // its position, not the one it showed before.
            holder.itemView.setOnClickListener {
                onResultClick(searchResult)
            }
        }
    }

    private class SearchResultViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Both TextViews are looked up once per holder, not on each bind.
         */
        val nameView: TextView = itemView.findViewById(R.id.tvName)
        val sizeView: TextView = itemView.findViewById(R.id.tvSize)
    }
}
