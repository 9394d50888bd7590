/*
 * Maps a grid index to a key by looking up the proof at that index and passing it to key; an
 * out-of-range index throws.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import com.caldaria.merchant.data.model.DeliveryProof

class ProofItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<DeliveryProof>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
