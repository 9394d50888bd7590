/*
 * Restores one recycle bin item in the given scope, with restoring set to true while it runs. On
 * success it closes the confirmation, reloads the list and shows a snackbar naming the entity. On
 * failure it stores the exception message as the error and also closes the confirmation.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.GovernanceApiService
import com.caldaria.merchant.data.api.RecycleBinItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecycleBinRestoreClick(
    private val scope: CoroutineScope,
    private val restoring: MutableState<Boolean>,
    private val item: RecycleBinItem,
    private val snackbar: SnackbarHostState,
    private val restoreSuccess: String,
    private val confirm: MutableState<RecycleBinItem?>,
    private val loading: MutableState<Boolean>,
    private val allItems: MutableState<List<RecycleBinItem>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            setRestoring(restoring, true)
            // runCatching turns a thrown exception into a failed result, so a failed restore still
            // reaches the flag reset below.
            val result = runCatching { GovernanceApiService.restore(item) }
            if (result.isSuccess) {
                setConfirm(confirm, null)
                loadRecycleBin(scope, loading, allItems, error)
                snackbar.showSnackbar("${item.entityName} $restoreSuccess")
            }
            result.exceptionOrNull()?.let {
                setError(error, it.message)
                setConfirm(confirm, null)
            }
            setRestoring(restoring, false)
        }
    }
}
