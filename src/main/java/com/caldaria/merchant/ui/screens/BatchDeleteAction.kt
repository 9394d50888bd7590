/*
 * Deletes every selected purchase batch when invoked, then either reports the products that block
 * deletion or clears the selection and the dialog. The dialog flag, multi-select flag, selection
 * and refresh counter are shared Compose state, so each write here recomposes whatever reads them.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.utils.appString

private class BatchDeleteAction(
    private val context: Context,
    private val selectedBatchIds: MutableState<Set<String>>,
    private val showDeleteBatchDialog: MutableState<Boolean>,
    private val isBatchMultiSelect: MutableState<Boolean>,
    private val refreshTrigger: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        val result = PurchaseBatchRepository.deleteBatches(selectedBatchIds.value)
        // If any product blocks deletion, the method toasts the joined product names and returns
        // early. The dialog, selection and multi-select mode stay as they were, so the user can
        // change the choice.
        if (result.blockedProducts.isNotEmpty()) {
            Toast.makeText(
                context,
                appString(
                    com.caldaria.merchant.R.string.purchase_batch_delete_blocked,
                    result.blockedProducts.joinToString(", ")
                ),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        showDeleteBatchDialog.value = false
        isBatchMultiSelect.value = false
        selectedBatchIds.value = emptySet()
        // Incrementing the shared counter tells every reader of it to reload. The success toast
        // then reports result.deletedCount.
        refreshTrigger.value++
        Toast.makeText(
            context,
            appString(com.caldaria.merchant.R.string.auto_l10n_714d4b54bde6, result.deletedCount),
            Toast.LENGTH_SHORT
        ).show()
    }
}
