/*
 * Starts a sync of local data to the server and shows the result. It sets the busy flag and clears
 * the old result before launching. It then awaits ApiSyncService.syncAllData in the given scope
 * and writes a success or failure message into the result and dialog states.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SyncDataAction(
    private val scope: CoroutineScope,
    private val isSyncingDelegate: MutableState<Boolean>,
    private val syncResultDelegate: MutableState<String?>,
    private val showDialogDelegate: MutableState<Boolean>,
    private val dialogMessageDelegate: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
                isSyncingDelegate.value = true
                syncResultDelegate.value = null
                scope.launch {
                    val result = ApiSyncService.syncAllData()
                    isSyncingDelegate.value = false
                    // On success the message gets the service's message and count; on failure it
                    // gets only the message.
                    syncResultDelegate.value = if (result.success) {
                        appString(R.string.auto_l10n_8ff26477a0f0, result.message, result.count)
                    } else {
                        appString(R.string.auto_l10n_7bd1570d317c, result.message)
                    }
                    // The show flag is set before the text; both writes happen in the same
                    // coroutine step.
                    showDialogDelegate.value = true
                    dialogMessageDelegate.value = syncResultDelegate.value!!
                }
    }
}
