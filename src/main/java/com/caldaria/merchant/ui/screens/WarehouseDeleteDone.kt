package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Warehouse

/** Dismissed the delete dialog: close the dialog. */
internal class WarehouseDeleteDone(
    private val deleting: MutableState<Warehouse?>
) : () -> Unit {
    override fun invoke() {
        // Only closes the dialog; busy and the repository stay untouched.
        deleting.value = null
    }
}
