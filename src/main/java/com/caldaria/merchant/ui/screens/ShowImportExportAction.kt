/*
 * Callback that sets the shared import/export dialog flag to true; repeated calls change nothing.
 */
package com.caldaria.merchant.ui.screens

internal class ShowImportExportAction(private val showImportExportDialog: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showImportExportDialog.value = true
    }
}
