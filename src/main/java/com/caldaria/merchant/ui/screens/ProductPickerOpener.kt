/*
 * A callback with no arguments that sets the shared product picker flag to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ProductPickerOpener(
    private val showProductPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showProductPicker.value = true
    }
}
