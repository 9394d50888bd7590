/*
 * Mirror of LowStockOnlyToggle: turning this filter on clears the low-stock flag, so at most one
 * stays set.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/** 缺货 Switch 的 onCheckedChange — 与 showLowStockOnly 互斥 */
internal class OutOfStockOnlyToggle(
    private val showOutOfStockOnly: MutableState<Boolean>,
    private val showLowStockOnly: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showOutOfStockOnly.value = checked
        // Unchecking leaves showLowStockOnly unchanged.
        if (checked) showLowStockOnly.value = false
    }
}
