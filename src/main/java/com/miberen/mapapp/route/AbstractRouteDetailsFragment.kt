/*
 * Base for route detail screens: inflates a shared layout holding a type-distribution bar and a
 * list, sets the list to one column, or two on wide screens, then asks the subclass to fill both
 * through updateData. The view model is scoped to the activity, so every detail fragment reads the
 * same current route.
 */
package com.miberen.mapapp.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.route.RouteViewModel
import com.miberen.mapapp.R
import com.miberen.mapapp.views.TypeDistributionPathView

abstract class AbstractRouteDetailsFragment : Fragment() {

    val viewModel by activityViewModels<RouteViewModel>()

    protected lateinit var typeDistView: TypeDistributionPathView
    protected lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frg_route_details, container, false)

        // Both views must be assigned before updateData runs at the end of onCreateView, because
        // subclasses write to them there.
        typeDistView = v.findViewById(R.id.typeDistView)
        recyclerView = v.findViewById(R.id.recyclerview)

        val spanCount = if (resources.getBoolean(R.bool.is_wide_screen)) {
            2
        } else {
            1
        }
        recyclerView.layoutManager = object : GridLayoutManager(context, spanCount) {}

        updateData()

        return v
    }

    /**
     * Update the details data using the current route (if any).
     */
    abstract fun updateData()
}
