/*
 * Handles a pick at the first level: stores the node as province, then moves the shared level to
 * 1.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RegionNode

internal class SelectLevel1Action(
    private val selection: MutableState<AddressSelection>,
    private val currentLevel: MutableState<Int>,
) : (RegionNode) -> Unit {
    override fun invoke(node: RegionNode) {
        // A new object, not a copy, so every other field takes its constructor default and earlier
        // picks are dropped.
        writeSelection(
            selection,
            AddressSelection(provinceCode = node.code, provinceName = node.name),
        )
        writeLevel(currentLevel, 1)
    }
}
