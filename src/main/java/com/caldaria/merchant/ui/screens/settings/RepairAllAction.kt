/*
 * Packs the coroutine scope, screen state holders and message strings for a repair-all run into a
 * no-argument callback, so it can be handed to a click handler. Invoking it forwards every
 * captured value to repairAll in constructor order. The MutableState holders are shared
 * references, so writes through them reach everything holding the same holders.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.InventoryHealthResult
import kotlinx.coroutines.CoroutineScope

internal class RepairAllAction(
    private val scope: CoroutineScope,
    private val repairing: MutableState<Boolean>,
    private val health: MutableState<InventoryHealthResult?>,
    private val snackbar: SnackbarHostState,
    private val repairSuccess: String,
    private val confirmAll: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val reservationTitle: String,
    private val reservationDetail: String,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        repairAll(scope, repairing, health, snackbar, repairSuccess, confirmAll, loading, reservationTitle, reservationDetail, error)
    }
}
