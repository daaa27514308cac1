package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Lists the results of the last search (held by the search repository) in a
 * [SearchResultsFragment]; extra "title" is the search term, "loc.prc" the location searched from.
 */
class SearchResultFragmentActivity2 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        if (savedInstanceState == null) {
            val fragment = SearchResultsFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, "frag_search_results")
                .commit()
        }
    }
}
