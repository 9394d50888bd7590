package com.caldaria.merchant.ui.screens

import java.io.File

// Maps a list index to the key of the backup file at that index
private class BackupListItemKey(
    private val key: (File) -> Any,
    private val items: List<File>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int) = key(items[index])
}
