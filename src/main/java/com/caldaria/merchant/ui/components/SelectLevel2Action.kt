/*
 * Handles a pick at the second level: stores the node as city in a copy of the selection, keeping
 * the province, then moves the level to 2.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RegionNode

internal class SelectLevel2Action(
    private val selection: MutableState<AddressSelection>,
    private val currentLevel: MutableState<Int>,
) : (RegionNode) -> Unit {
    override fun invoke(node: RegionNode) {
        // Picking a new level 2 clears every level below it.
        writeSelection(
            selection,
            readSelection(selection).copy(
                cityCode = node.code,
                cityName = node.name,
                countyCode = "",
                countyName = "",
                townshipCode = "",
                townshipName = "",
            ),
        )
        // The level matches the count of filled levels: province and city give 2, as level 1 gives
        // 1.
        writeLevel(currentLevel, 2)
    }
}
