/*
 * Converts a per-proof span function into the index-based form a lazy grid asks for. It looks up
 * the proof at the index and passes the span scope through unchanged. An index beyond items
 * throws, so items must cover every index the grid requests.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.caldaria.merchant.data.model.DeliveryProof

class ProofItemSpan(
    private val span: (LazyGridItemSpanScope, DeliveryProof) -> GridItemSpan,
    private val items: List<DeliveryProof>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        val item = items[index]
        return span(scope, item)
    }
}
