/*
 * Runs a pull of server data and reports the outcome through Compose state. Calling it marks the
 * pull as busy and clears the old result. It then launches a coroutine in the caller's scope that
 * awaits ApiSyncService.pullAllData, counts the local products and customers, formats a message,
 * and opens a dialog with it. Because it is a () -> Unit, it can be passed straight to a click
 * handler.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PullDataAction(
    private val scope: CoroutineScope,
    private val isPullingDelegate: MutableState<Boolean>,
    private val syncResultDelegate: MutableState<String?>,
    private val showDialogDelegate: MutableState<Boolean>,
    private val dialogMessageDelegate: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
                // These are set synchronously before launch, so the UI shows the busy state at
                // once.
                isPullingDelegate.value = true
                syncResultDelegate.value = null
                scope.launch {
                    val result = ApiSyncService.pullAllData()
                    // The counts are read after the pull returns, so the message shows the local
                    // totals as they are after it.
                    val localProducts = ProductRepository.getAllProducts().size
                    val localCustomers = CustomerRepository.getAllCustomers().size
                    isPullingDelegate.value = false
                    syncResultDelegate.value = if (result.success) {
                        appString(R.string.auto_l10n_ee69fb4ff324, result.message, result.count, localProducts, localCustomers)
                    } else {
                        appString(R.string.auto_l10n_0a59753ab14d, result.message)
                    }
                    showDialogDelegate.value = true
                    // Both branches above assign a formatted string, so the dialog gets exactly
                    // the text just stored.
                    dialogMessageDelegate.value = syncResultDelegate.value!!
                }
    }
}
