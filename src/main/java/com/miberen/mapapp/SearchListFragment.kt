/*
 * Inflates a search screen with a text field and a result list. Tapping the close button removes
 * the fragment from its parent fragment manager.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

class SearchListFragment : Fragment() {

    private lateinit var searchEditText: EditText
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frag_search_list, container, false)

        searchEditText = v.findViewById(R.id.etSLT)

        val closeBtn = v.findViewById<View>(R.id.bt_close)
        // commit schedules the removal, so the fragment leaves on a later pass rather than
        // immediately.
        closeBtn.setOnClickListener { parentFragmentManager.beginTransaction().remove(this).commit() }

        recyclerView = v.findViewById(R.id.recyclerviewSLT)

        return v
    }
}
