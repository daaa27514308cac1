package com.miberen.mapapp

/**
 * The search repository's name for a category of search results.
 */
typealias CategorizedSearchResults = SearchResultCategory
