package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Warehouse

/** Dismissed the disable dialog: close the dialog. */
internal class WarehouseDisableDone(
    private val disabling: MutableState<Warehouse?>
) : () -> Unit {
    override fun invoke() {
        // Only closes the dialog; busy and the repository stay untouched.
        disabling.value = null
    }
}
