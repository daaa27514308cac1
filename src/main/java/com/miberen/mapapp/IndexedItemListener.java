/*
 * Callback receiving an item's index together with its updated TileFileInfo.
 */
package com.miberen.mapapp;

public interface IndexedItemListener {

    void onItemUpdated(int itemIndex, TileFileInfo tileFileInfo);
}
