/*
 * Callback that shows the card's context menu by setting showContextMenu to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class DeliveryBatchCardOpenMenu(
    private val showContextMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showContextMenu.value = true
    }
}
