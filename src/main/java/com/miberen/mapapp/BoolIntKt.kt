/*
 * Maps a BrowseItem's selection state to 1 when selected, otherwise 0.
 */
package com.miberen.mapapp

import app.track.BrowseItem

fun BrowseItem.toInt(): Int = if (isSelected) 1 else 0
