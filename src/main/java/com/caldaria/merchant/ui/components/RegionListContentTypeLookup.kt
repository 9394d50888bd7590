/*
 * Maps a list index to its region's content type by calling contentType on that item; an index
 * outside items throws.
 */
package com.caldaria.merchant.ui.components

import com.caldaria.merchant.data.model.RegionNode

class RegionListContentTypeLookup(
    private val contentType: (RegionNode) -> Any?,
    private val items: List<RegionNode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
