/*
 * Holds the search results for one category name along with a relevance score, and can travel
 * through a Parcel. writeToParcel and the Parcel constructor must read and write fields in the
 * same order.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import geocode.SearchResult

class SearchResultCategory(private val category: String) : Parcelable {

    val results = ArrayList<SearchResult>()

    /**
     * Stays -1 until set; it is not written to the parcel, so a restored copy starts at -1 again.
     */
    var relevance = -1f

    /**
     * Reads the category first, then the result array, matching writeToParcel; a null or empty
     * array leaves results empty.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        val savedResult = parcel.readParcelableArray(SearchResultCategory::class.java.classLoader)
        if (savedResult != null && savedResult.isNotEmpty()) {
            for (sr in savedResult) {
                results.add(sr as SearchResult)
            }
        }
    }

    /**
     * Known category keys map to localized strings; any other key, such as "Airport", is returned
     * unchanged.
     */
    fun getLocalizedName(ctx: Context): String {
        return when (category) {
            "Place Name" -> ctx.getString(R.string.place_name)
            "Coordinate" -> ctx.getString(R.string.coordinates)
            "Nearby" -> ctx.getString(R.string.nearby)
            "Waypoint" -> ctx.getString(R.string.waypoints)
            "Route" -> ctx.getString(R.string.route)
            "POI" -> ctx.getString(R.string.poi)
            "Track" -> ctx.getString(R.string.track)
            else -> category
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category)
        parcel.writeParcelableArray(results.toTypedArray(), 0)
    }

    companion object CREATOR : Parcelable.Creator<SearchResultCategory> {
        override fun createFromParcel(parcel: Parcel): SearchResultCategory {
            return SearchResultCategory(parcel)
        }

        override fun newArray(size: Int): Array<SearchResultCategory?> {
            return arrayOfNulls(size)
        }
    }


}
