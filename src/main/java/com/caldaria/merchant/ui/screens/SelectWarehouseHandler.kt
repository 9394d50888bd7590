/*
 * Selection callback that stores the chosen warehouse id in shared Compose state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class SelectWarehouseHandler(private val selectedWarehouseId: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        selectedWarehouseId.value = it
    }
}
