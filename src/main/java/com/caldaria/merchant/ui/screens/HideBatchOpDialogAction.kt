/*
 * Closes the batch operation dialog by setting its shared visibility flag to false when invoked.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class HideBatchOpDialogAction(
    private val showBatchOpDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showBatchOpDialog.value = false
        Unit
    }
}
