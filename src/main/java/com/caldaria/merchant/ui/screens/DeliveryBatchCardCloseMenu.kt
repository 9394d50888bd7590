/*
 * Callback that hides the card's context menu by writing false into the shared showContextMenu
 * state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class DeliveryBatchCardCloseMenu(
    private val showContextMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showContextMenu.value = false
    }
}
