/*
 * Click handler that writes its fixed mode number into the shared filter-mode state; repeating a
 * click stores the same value again.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

class OrderFilterModeAction(
    private val mode: Int,
    private val orderFilterMode: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        orderFilterMode.value = mode
    }
}
