/*
 * Handles a pick at the third level: sets the county from the node, clears the township, then
 * moves the level to 3.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RegionNode

internal class SelectLevel3Action(
    private val selection: MutableState<AddressSelection>,
    private val currentLevel: MutableState<Int>,
) : (RegionNode) -> Unit {
    override fun invoke(node: RegionNode) {
        // Province and city come through the copy unchanged.
        writeSelection(
            selection,
            readSelection(selection).copy(
                countyCode = node.code,
                countyName = node.name,
                townshipCode = "",
                townshipName = "",
            ),
        )
        writeLevel(currentLevel, 3)
    }
}
