/*
 * Callback that launches revokeDeviceSession for one device in the given coroutine scope. It hands
 * over the shared state holders for the revoking flag, pending revoke, loading, device list and
 * error, along with the snackbar and the success message.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.DeviceSessionItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RevokeDeviceSessionAction(
    private val scope: CoroutineScope,
    private val revoking: MutableState<Boolean>,
    private val device: DeviceSessionItem,
    private val snackbar: SnackbarHostState,
    private val logoutSuccess: String,
    private val revoke: MutableState<DeviceSessionItem?>,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val devices: MutableState<List<DeviceSessionItem>>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke never blocks the caller. The same scope is also passed
        // along as an argument.
        scope.launch {
            revokeDeviceSession(
                revoking, device, snackbar, logoutSuccess, revoke, scope,
                loading, context, devices, error
            )
        }
    }
}
