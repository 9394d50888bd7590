package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Order

// Maps a grid index to the key of the item at that index.
class ItemKeyAdapter(
    private val key: (Order) -> Any?,
    private val items: List<Order>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
