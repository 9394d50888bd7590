/*
 * Callback that closes the product output dropdown by setting its shared visibility flag to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class HideProductOutputMenu(
    private val showProductOutputMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showProductOutputMenu.value = false
    }
}
