/*
 * Launches a coroutine that asks the governance API to revoke one device session, and sets
 * revoking to true while that work runs. On success it clears the revoke target, starts a device
 * reload and shows the success snackbar. On failure it stores the error text and also clears the
 * target. Either way revoking drops back to false at the end.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.DeviceSessionItem
import com.caldaria.merchant.data.api.GovernanceApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun RevokeSessionAction(scope: CoroutineScope, revoking: MutableState<Boolean>, device: DeviceSessionItem, snackbar: SnackbarHostState, logoutSuccess: String, revokeTarget: MutableState<DeviceSessionItem?>, loading: MutableState<Boolean>, context: Context, devices: MutableState<List<DeviceSessionItem>>, error: MutableState<String?>) {
            scope.launch {
                revoking.value = true
                runCatching { GovernanceApiService.revoke(device.id) }
                    .onSuccess {
                        revokeTarget.value = null
                        loadDevices(scope, loading, context, devices, error)
                        // showSnackbar suspends until the snackbar is dismissed, so revoking stays
                        // true until then.
                        snackbar.showSnackbar(logoutSuccess)
                    }
                    .onFailure {
                        // A null exception message falls back to the exception's description,
                        // so an error row still appears.
                        error.value = it.message ?: it.toString()
                        revokeTarget.value = null
                    }
                revoking.value = false
            }
        }
