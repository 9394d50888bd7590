package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Order

// Maps a grid index to the content type of the item at that index.
class ItemContentTypeAdapter(
    private val contentType: (Order) -> Any?,
    private val items: List<Order>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
