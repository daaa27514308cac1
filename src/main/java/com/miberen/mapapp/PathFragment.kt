/*
 * Shows the path part of a Uri passed in the fragment arguments under ARG_PATH_URI in one
 * TextView. Without that argument, the view keeps whatever text the layout gives it.
 */
package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class PathFragment : Fragment() {

    companion object {
        const val ARG_PATH_URI = "pUri"
    }

    private lateinit var tvPath: TextView
    private var pathUri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        arguments?.also {
            if (it.containsKey(ARG_PATH_URI)) {
                pathUri = it.getParcelable(ARG_PATH_URI)
            }
        }

        val v = inflater.inflate(R.layout.frag_path, container, false)

        tvPath = v.findViewById(R.id.tv_path)
        // Uri.path can be null, for example for an opaque Uri, which leaves the text empty.
        pathUri?.also {
            tvPath.text = it.path
        }

        return v
    }
}
