/*
 * Shows the given error message in a card whose retry reloads the device list through the caller's
 * scope, loading, devices and error state.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.DeviceSessionItem
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DeviceSessionsErrorItem(
    message: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    context: Context,
    devices: MutableState<List<DeviceSessionItem>>,
    error: MutableState<String?>,
) {
    // Retry passes the same state holders, so the reload results land in this screen's state.
    GovernanceErrorCard(message = message, onRetry = { loadDevices(scope, loading, context, devices, error) })
}
