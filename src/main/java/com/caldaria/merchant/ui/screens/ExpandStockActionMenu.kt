/*
 * Click handler that opens the stock action menu by setting expanded to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ExpandStockActionMenu(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = true
    }
}
