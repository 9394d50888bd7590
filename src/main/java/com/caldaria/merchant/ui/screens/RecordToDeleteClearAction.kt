/*
 * No-argument callback that clears the shared pending-deletion state; it deletes nothing itself.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.StockRecord

internal class RecordToDeleteClearAction(
    private val recordToDelete: MutableState<StockRecord?>
) : () -> Unit {
    override fun invoke() {
        recordToDelete.value = null
    }
}
