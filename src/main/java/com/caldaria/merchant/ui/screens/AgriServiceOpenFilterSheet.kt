/*
 * Click callback that opens the filter sheet by setting its visibility flag to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class AgriServiceOpenFilterSheet(
    private val showFilterSheetState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFilterSheetState.value = true
    }
}
