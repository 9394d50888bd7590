/*
 * Builds a toggle callback that expands the given device, or collapses it if it is already
 * expanded.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.DeviceSessionItem

private fun ToggleExpandedAction(device: DeviceSessionItem, expandedId: MutableState<String?>) = {
    expandedId.value = if (expandedId.value == device.id) null else device.id
}
