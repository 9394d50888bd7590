/*
 * Maps a list index to the key computed for that region; out-of-range indexes throw.
 */
package com.caldaria.merchant.ui.components

import com.caldaria.merchant.data.model.RegionNode

class RegionListKeyLookup(
    private val key: (RegionNode) -> Any,
    private val items: List<RegionNode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
