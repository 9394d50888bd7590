/*
 * Hides the quantity dialog by writing false to the shared state, which recomposes anything
 * reading it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class RestockItemRowDismissDialog(private val showQuantityDialog: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        showQuantityDialog.value = false
    }
}
