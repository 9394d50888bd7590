/*
 * Click handler that deletes one delivery batch. It closes the context menu, then removes the
 * batch by id through DeliveryRepository in a coroutine and reports the outcome in a short toast.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.repository.DeliveryRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeliveryBatchCardDelete(
    private val scope: CoroutineScope,
    private val showContextMenu: MutableState<Boolean>,
    private val batch: DeliveryBatch,
    private val context: Context,
    private val deletedMsg: String,
    private val onRefresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The menu is closed before the coroutine starts, so it disappears at once even if the
        // removal is slow or fails.
        showContextMenu.value = false
        scope.launch {
            try {
                val result = DeliveryRepository.removeDeliveryBatch(batch.id)
                Toast.makeText(
                    context,
                    if (result.success) deletedMsg else result.message,
                    Toast.LENGTH_SHORT,
                ).show()
                // The list is refreshed only after a confirmed removal; a failed result keeps the
                // current list and shows the repository's message instead.
                if (result.success) onRefresh()
            } catch (e: Exception) {
                // A thrown exception is formatted into delivery_delete_fail, with an empty string
                // when the exception carries no message.
                Toast.makeText(
                    context,
                    context.getString(R.string.delivery_delete_fail, e.message ?: ""),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}
