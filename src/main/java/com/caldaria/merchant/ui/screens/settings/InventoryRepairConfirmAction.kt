/*
 * Binds a single-issue repair to a no-argument callback, so a confirm button can start it with one
 * call. Invoking it forwards the captured state holders, strings and snackbar to repairOne, which
 * does the actual work. The class keeps no state of its own beyond these references.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.InventoryHealthIssue
import com.caldaria.merchant.data.api.InventoryHealthResult
import kotlinx.coroutines.CoroutineScope

internal class InventoryRepairConfirmAction(
    private val issue: InventoryHealthIssue,
    private val scope: CoroutineScope,
    private val repairing: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val repairSuccess: String,
    private val confirmRepair: MutableState<InventoryHealthIssue?>,
    private val loading: MutableState<Boolean>,
    private val reservationTitle: String,
    private val reservationDetail: String,
    private val health: MutableState<InventoryHealthResult?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The issue goes last, after the shared state holders, to match repairOne's parameter
        // order.
        repairOne(
            scope,
            repairing,
            snackbar,
            repairSuccess,
            confirmRepair,
            loading,
            reservationTitle,
            reservationDetail,
            health,
            error,
            issue,
        )
    }
}
