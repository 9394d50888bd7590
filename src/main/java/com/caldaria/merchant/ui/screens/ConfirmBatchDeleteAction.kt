/*
 * Runs a confirmed batch delete: it hides the dialog, then, in a coroutine on the supplied scope,
 * deletes each selected customer locally, may sync each deletion to the server, and counts the
 * outcomes. Afterwards it reloads the list, leaves selection mode and shows one long Toast that
 * sums up the counts.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.ui.state.BusinessScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 确认批量删除：协程中逐个删除，并判断是否有待同步/被阻止；刷新并退出选择模式；显示汇总 Toast。
 */
internal class ConfirmBatchDeleteAction(
    private val scope: CoroutineScope,
    private val showBatchDeleteDialogState: MutableState<Boolean>,
    private val context: Context,
    private val selectedCustomerIdsState: MutableState<Set<String>>,
    private val businessScope: BusinessScope,
    private val isLoadingState: MutableState<Boolean>,
    private val customersState: MutableState<List<Customer>>,
    private val selectionModeState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // The dialog closes synchronously, before the coroutine starts any deletion.
        setBatchDeleteDialogShown(showBatchDeleteDialogState, false)
        scope.launch {
            // The selection is copied to a list once, when the coroutine starts, and the loop
            // reads only this copy.
            val idsToDelete = getSelectedCustomerIds(selectedCustomerIdsState).toList()
            var deletedCount = 0
            var pendingCount = 0
            var blockedCount = 0
            idsToDelete.forEach { customerId ->
                if (com.caldaria.merchant.data.repository.CustomerRepository.deleteCustomer(customerId)) {
                    deletedCount++
                    if (com.caldaria.merchant.data.api.ApiConfig.isConfigured()) {
                        val result = com.caldaria.merchant.data.api.ApiSyncService.syncDeleteCustomer(customerId)
                        // A failed sync whose message starts with CUSTOMER_HAS_ORDERS: moves the
                        // id from deleted to blocked, while any other failure stays counted as
                        // deleted and is also counted as pending. Sync is attempted only when the
                        // API is configured; otherwise both extra counts stay zero.
                        if (!result.success && result.message.startsWith("CUSTOMER_HAS_ORDERS:")) {
                            deletedCount--
                            blockedCount++
                        } else if (!result.success) {
                            pendingCount++
                        }
                    }
                }
            }
            refreshData(businessScope, isLoadingState, customersState)
            exitSelectionMode(selectionModeState, selectedCustomerIdsState)
            // Blocked takes priority over pending: with 3 ids, one blocked and one other sync
            // failure, deletedCount is 2 and the partially-blocked text shows 2 and 1, leaving out
            // the pending 1.
            val message = when {
                blockedCount > 0 -> context.getString(R.string.customer_batch_delete_partially_blocked, deletedCount, blockedCount)
                pendingCount > 0 -> context.getString(R.string.customer_batch_delete_pending_sync, deletedCount, pendingCount)
                else -> context.getString(R.string.customer_batch_delete_success, deletedCount)
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
