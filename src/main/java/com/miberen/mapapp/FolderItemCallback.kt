/*
 * Single-method callback that passes one folder item of type T to its receiver.
 */
package com.miberen.mapapp

interface FolderItemCallback<T> {
    fun onFolderItem(folderItem: T)
}
