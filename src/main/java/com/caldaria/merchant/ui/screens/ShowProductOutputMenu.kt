/*
 * Callback that opens the product output dropdown by setting its shared visibility flag to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ShowProductOutputMenu(
    private val showProductOutputMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showProductOutputMenu.value = true
    }
}
