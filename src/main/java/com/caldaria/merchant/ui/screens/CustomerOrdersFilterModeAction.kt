/*
 * Click handler that switches the shared filter mode to the mode fixed at construction.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class CustomerOrdersFilterModeAction(
    private val mode: Int,
    private val filterMode: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        filterMode.value = mode
    }
}
