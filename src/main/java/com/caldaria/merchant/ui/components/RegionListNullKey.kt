/*
 * Returns null for every region, matching a nullable per-region lookup signature.
 */
package com.caldaria.merchant.ui.components

import com.caldaria.merchant.data.model.RegionNode

object RegionListNullKey : (RegionNode) -> Any? {
    override fun invoke(item: RegionNode): Any? {
        return null
    }
}
