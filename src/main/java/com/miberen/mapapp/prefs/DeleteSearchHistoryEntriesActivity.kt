/*
 * Screen that shows how many search-history entries exist and lets the user delete all of them
 * through SearchRepository. Both counting and clearing run on the IO dispatcher inside a
 * main-thread coroutine scope. After a deletion, updateUI counts again so the text and button show
 * the new state. The one button changes meaning through closeOnClick, which updateUI sets from the
 * count. The scope is cancelled in onDestroy so that pending work does not touch destroyed views.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.SearchRepository

class DeleteSearchHistoryEntriesActivity : BaseActivity() {

    private lateinit var tvEntries: TextView
    private lateinit var tvQuestion: TextView
    private lateinit var btDelete: Button
    private lateinit var prgContainer: View

    private lateinit var searchMan: SearchRepository
    private val scope = CoroutineScope(Dispatchers.Main)

    // set once there is nothing left to delete, the button then closes the screen
    private var closeOnClick: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_search_history_entries)

        tvEntries = findViewById(R.id.tv_entries)
        tvQuestion = findViewById(R.id.tv_question)
        btDelete = findViewById(R.id.bt_delete)
        prgContainer = findViewById(R.id.progress)
        prgContainer.visibility = View.GONE

        btDelete.setOnClickListener {
            if (closeOnClick) {
                finish()
            } else {
                deleteSearchHistoryEntries()
            }
        }

        // Assigned before updateUI, whose coroutine queries it; the delete click also depends on
        // it.
        searchMan = SearchRepository.getInstance(this)

        updateUI()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun deleteSearchHistoryEntries() {
        scope.launch {
            prgContainer.visibility = View.VISIBLE
            // The progress view stays visible while the clear runs off the main thread, and is
            // hidden only after it returns.
            withContext(Dispatchers.IO) {
                searchMan.clearSearchHistory()
            }
            prgContainer.visibility = View.GONE
            updateUI()
        }
    }

    private fun updateUI() {
        scope.launch {
            val count = withContext(Dispatchers.IO) {
                searchMan.countSearches()
            }
            // The count both picks the plural form and fills its placeholder; for example, 3
            // selects the form for three and inserts 3.
            val entriesString = resources.getQuantityString(R.plurals.entries, count, count)
            tvEntries.text = getString(R.string.search_history_entries, entriesString)
            if (count > 0) {
                tvQuestion.visibility = View.VISIBLE
                btDelete.setText(R.string.delete)
                btDelete.visibility = View.VISIBLE
            } else {
                tvQuestion.visibility = View.GONE
                btDelete.setText(R.string.close)
            }
            closeOnClick = count <= 0
        }
    }
}
