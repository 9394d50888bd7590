/*
 * Callback that only sets the shared receipt year settings flag to true.
 */
package com.caldaria.merchant.ui.screens

internal class ShowReceiptYearSettingsAction(private val showReceiptYearSettings: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showReceiptYearSettings.value = true
    }
}
