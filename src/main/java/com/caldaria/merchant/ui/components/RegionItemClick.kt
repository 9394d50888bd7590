/*
 * Wraps a region and its select callback as a no-argument click action, and keys region list items
 * by their code.
 */
package com.caldaria.merchant.ui.components

import com.caldaria.merchant.data.model.RegionNode

class RegionItemClick(
    private val onSelect: (RegionNode) -> Unit,
    private val item: RegionNode
) : Function0<Unit> {
    override fun invoke() {
        onSelect(item)
    }
}

/**
 * 地区列表项的 key：使用地区编码
 */
object RegionItemKey : (RegionNode) -> Any {
    override fun invoke(it: RegionNode): Any {
        return it.code
    }
}
