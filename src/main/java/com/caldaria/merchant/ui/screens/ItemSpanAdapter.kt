package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.caldaria.merchant.data.model.Order

// Maps a grid index to the span of the item at that index.
class ItemSpanAdapter(
    private val span: (LazyGridItemSpanScope, Order) -> GridItemSpan,
    private val items: List<Order>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged; index must lie within items or the lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
