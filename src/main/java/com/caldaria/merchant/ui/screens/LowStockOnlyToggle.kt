/*
 * Switch handler that keeps the low-stock and out-of-stock filters from both being on at once.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/** 低库存 Switch 的 onCheckedChange — 与 showOutOfStockOnly 互斥 */
internal class LowStockOnlyToggle(
    private val showLowStockOnly: MutableState<Boolean>,
    private val showOutOfStockOnly: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showLowStockOnly.value = checked
        // Unchecking touches only this flag, so both can end up false; checking true turns the
        // other off.
        if (checked) showOutOfStockOnly.value = false
    }
}
