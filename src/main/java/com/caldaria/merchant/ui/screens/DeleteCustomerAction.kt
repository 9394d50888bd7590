/*
 * Confirms the delete of a single customer: it reads the pending customer and deletes it through
 * the repository on the calling thread. On success it starts a background server sync, reloads the
 * list and shows a Toast; failure or an exception gives an error Toast.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.ui.state.BusinessScope
import kotlinx.coroutines.launch

/**
 * 确认删除客户：调用 Repository 删除并可能触发云端同步，成功后刷新列表并提示；失败或异常时展示 Toast；最后关闭 Dialog 并清空待删除客户。
 */
internal class DeleteCustomerAction(
    private val context: Context,
    private val customerToDeleteState: MutableState<Customer?>,
    private val businessScope: BusinessScope,
    private val isLoadingState: MutableState<Boolean>,
    private val customersState: MutableState<List<Customer>>,
    private val showDeleteDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val customer = getCustomerToDelete(customerToDeleteState)
        // With no pending customer nothing is deleted, but the dialog is still closed and the
        // holder cleared below.
        if (customer != null) {
            try {
                if (com.caldaria.merchant.data.repository.CustomerRepository.deleteCustomer(customer.id)) {
                    // 异步同步到云端
                    if (com.caldaria.merchant.data.api.ApiConfig.isConfigured()) {
                        // GlobalScope makes the sync fire-and-forget: it outlives the screen, and
                        // its result is never checked or reported.
                        kotlinx.coroutines.GlobalScope.launch {
                            com.caldaria.merchant.data.api.ApiSyncService.syncDeleteCustomer(customer.id)
                        }
                    }
                    refreshData(businessScope, isLoadingState, customersState)
                    // 显示成功提示
                    Toast.makeText(context, context.getString(R.string.customer_deleted), Toast.LENGTH_SHORT).show()
                } else {
                    // 删除失败提示
                    Toast.makeText(context, context.getString(R.string.customer_delete_failed), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception from the delete, the refresh or the success Toast ends up here; a
                // null message is shown as an empty string.
                e.printStackTrace()
                // 显示删除失败的错误提示
                Toast.makeText(context, context.getString(R.string.customer_delete_error, e.message ?: ""), Toast.LENGTH_LONG).show()
            }
        }
        // These two steps run on every path: success, failure, exception or null customer.
        setDeleteDialogShown(showDeleteDialogState, false)
        setCustomerToDelete(customerToDeleteState, null)
    }
}
