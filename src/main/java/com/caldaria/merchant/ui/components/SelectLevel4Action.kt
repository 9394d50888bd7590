/*
 * Handles a pick at the fourth level: fills the township and confirms right away, with no level
 * change.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RegionNode

internal class SelectLevel4Action(
    private val selection: MutableState<AddressSelection>,
    private val onConfirm: (AddressSelection) -> Unit,
) : (RegionNode) -> Unit {
    override fun invoke(node: RegionNode) {
        // Written before onConfirm, so the value passed on is read after the township update.
        writeSelection(
            selection,
            readSelection(selection).copy(
                townshipCode = node.code,
                townshipName = node.name,
            ),
        )
        // The last level completes the selection.
        onConfirm(readSelection(selection))
    }
}
