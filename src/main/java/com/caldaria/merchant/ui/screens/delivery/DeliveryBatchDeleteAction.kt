/*
 * Deletes the loaded delivery batch in a coroutine, shows the repository's message in a toast, and
 * navigates back only when the deletion succeeds. The confirm dialog is closed at once, before the
 * deletion finishes.
 */
package com.caldaria.merchant.ui.screens.delivery

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.repository.DeliveryRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeliveryBatchDeleteAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onBackClick: () -> Unit,
    private val batchState: MutableState<DeliveryBatch?>,
    private val showDeleteConfirmDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A batch must already be loaded, because a null batch makes `!!` throw inside the
            // coroutine. The second argument is passed as true.
            val result = DeliveryRepository.removeDeliveryBatch(batchState.getBatch()!!.id, true)
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            if (result.success) {
                onBackClick()
            }
        }
        showDeleteConfirmDialogState.setShowDeleteConfirmDialog(false)
    }
}
