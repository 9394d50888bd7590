package com.caldaria.merchant.ui.screens.settings

/**
 * Maps a list position to a key. Index must be within items.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
