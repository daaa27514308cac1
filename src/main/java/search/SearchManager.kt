package search

import android.content.Context
import android.location.Location
import app.layers.SearchRepository
import app.track.BoundingBox
import geocode.SearchResult

/**
 * Runs a search over all the providers of the [SearchRepository] and hands back their results in
 * one list, category by category.
 */
class SearchManager {

    fun search(ctx: Context, query: String, bbox: BoundingBox, location: Location?): List<SearchResult> =
        SearchRepository.getInstance(ctx).search(ctx, query, bbox, location).flatMap { it.results }
}
