package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.api.AuditLogItem
import com.caldaria.merchant.data.api.DeviceSessionItem
import com.caldaria.merchant.data.api.GovernanceApiService
import com.caldaria.merchant.data.api.InventoryHealthIssue
import com.caldaria.merchant.data.api.InventoryHealthResult
import com.caldaria.merchant.data.api.RecycleBinItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads and actions of the governance screens: each writes loading, data and error into the
// screen's own state holders. A failed load keeps what was shown and sets the error text.

internal fun loadAuditLogs(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    allLogs: MutableState<List<AuditLogItem>>,
    error: MutableState<String?>,
) {
    scope.launch {
        loading.value = true
        runCatching { GovernanceApiService.auditLogs() }
            .onSuccess { allLogs.value = it; error.value = null }
            .onFailure { error.value = it.message }
        loading.value = false
    }
}

internal fun loadRecycleBin(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    allItems: MutableState<List<RecycleBinItem>>,
    error: MutableState<String?>,
) {
    scope.launch {
        loading.value = true
        runCatching { GovernanceApiService.recycleBin() }
            .onSuccess { allItems.value = it.sortedWith(RecycleBinDeletedAtComparator()); error.value = null }
            .onFailure { error.value = it.message }
        loading.value = false
    }
}

internal fun recycleBinLoad(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    allItems: MutableState<List<RecycleBinItem>>,
    error: MutableState<String?>,
) = loadRecycleBin(scope, loading, allItems, error)

internal fun loadDevices(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    context: Context,
    devices: MutableState<List<DeviceSessionItem>>,
    error: MutableState<String?>,
) {
    scope.launch {
        loading.value = true
        runCatching { GovernanceApiService.devices(context) }
            .onSuccess { devices.value = it; error.value = null }
            .onFailure { error.value = it.message }
        loading.value = false
    }
}

/** Signs the device out remotely, then reloads the list; a failure shows in the error row. */
internal suspend fun revokeDeviceSession(
    revoking: MutableState<Boolean>,
    device: DeviceSessionItem,
    snackbar: SnackbarHostState,
    logoutSuccess: String,
    revokeTarget: MutableState<DeviceSessionItem?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    context: Context,
    devices: MutableState<List<DeviceSessionItem>>,
    error: MutableState<String?>,
) {
    revoking.value = true
    runCatching { GovernanceApiService.revoke(device.id) }
        .onSuccess {
            revokeTarget.value = null
            loadDevices(scope, loading, context, devices, error)
            snackbar.showSnackbar(logoutSuccess)
        }
        .onFailure {
            error.value = it.message
            revokeTarget.value = null
        }
    revoking.value = false
}

/**
 * Runs the server's inventory check. reservationTitle and reservationDetail are passed along by
 * the callers' retries; this load does not show them.
 */
internal fun load(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    reservationTitle: String,
    reservationDetail: String,
    health: MutableState<InventoryHealthResult?>,
    error: MutableState<String?>,
) {
    scope.launch {
        loading.value = true
        runCatching { GovernanceApiService.inventoryHealth() }
            .onSuccess { health.value = it; error.value = null }
            .onFailure { error.value = it.message }
        loading.value = false
    }
}

/** Repairs every auto-repairable issue, then recounts local order reservations and reloads. */
internal fun repairAll(
    scope: CoroutineScope,
    repairing: MutableState<Boolean>,
    health: MutableState<InventoryHealthResult?>,
    snackbar: SnackbarHostState,
    repairSuccess: String,
    confirmAll: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    reservationTitle: String,
    reservationDetail: String,
    error: MutableState<String?>,
) {
    val issues = health.value?.issues.orEmpty().filter { it.canAutoRepair }
    scope.launch {
        repairing.value = true
        val result = runCatching {
            issues.forEach { GovernanceApiService.repair(it.id) }
            withContext(Dispatchers.IO) { ReconcileAllInventoryTask()() }
        }
        confirmAll.value = false
        repairing.value = false
        result.onFailure { error.value = it.message }
        load(scope, loading, reservationTitle, reservationDetail, health, error)
        if (result.isSuccess) snackbar.showSnackbar(repairSuccess)
    }
}

internal fun repairOne(
    scope: CoroutineScope,
    repairing: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    repairSuccess: String,
    confirmRepair: MutableState<InventoryHealthIssue?>,
    loading: MutableState<Boolean>,
    reservationTitle: String,
    reservationDetail: String,
    health: MutableState<InventoryHealthResult?>,
    error: MutableState<String?>,
    issue: InventoryHealthIssue,
) {
    scope.launch {
        repairing.value = true
        val result = runCatching {
            GovernanceApiService.repair(issue.id)
            withContext(Dispatchers.IO) { ReconcileOneInventoryTask()() }
        }
        confirmRepair.value = null
        repairing.value = false
        result.onFailure { error.value = it.message }
        load(scope, loading, reservationTitle, reservationDetail, health, error)
        if (result.isSuccess) snackbar.showSnackbar(repairSuccess)
    }
}

/** Only asks for confirmation; the repair starts from the dialog. */
internal class ConfirmAllClick(private val confirmAll: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmAll.value = true
    }
}

/** Pulls from the server now; the result shows as the message and refreshKey reloads the screen. */
internal fun syncDiagnostics(
    scope: CoroutineScope,
    syncing: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    message: MutableState<String?>,
    refreshKey: MutableIntState,
) {
    if (syncing.value) return
    scope.launch {
        syncing.value = true
        val result = runCatching { ApiSyncService.syncNow() }
            .getOrElse { ApiSyncService.SyncResult(false, it.message ?: it.toString()) }
        syncing.value = false
        message.value = result.message
        refreshKey.intValue++
        snackbar.showSnackbar(result.message)
    }
}
