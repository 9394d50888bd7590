/*
 * Turns an index-based span lookup into an item-based one.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ProductListScreenItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        // The item at index i is looked up and passed with the scope to span. An index outside the
        // list throws.
        return span(scope, items[i])
    }
}
