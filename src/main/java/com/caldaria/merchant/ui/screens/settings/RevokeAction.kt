/*
 * Builds a callback that marks the given device as the pending revoke target.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.DeviceSessionItem

private fun RevokeAction(device: DeviceSessionItem, revokeTarget: MutableState<DeviceSessionItem?>) = {
    revokeTarget.value = device
}
