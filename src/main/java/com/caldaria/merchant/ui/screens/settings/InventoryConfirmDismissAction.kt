/*
 * Clears the shared single-issue repair confirmation state when invoked, leaving no issue awaiting
 * confirmation.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.InventoryHealthIssue

internal class InventoryConfirmDismissAction(
    private val confirmRepair: MutableState<InventoryHealthIssue?>,
) : () -> Unit {
    override fun invoke() {
        confirmRepair.value = null
    }
}
