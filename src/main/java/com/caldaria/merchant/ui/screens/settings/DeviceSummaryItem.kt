/*
 * Lazy-list item that reads the shared devices state and passes the list to DeviceSecuritySummary,
 * so the summary recomposes when that list changes.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.api.DeviceSessionItem

@Composable
fun LazyItemScope.DeviceSummaryItem(devices: MutableState<List<DeviceSessionItem>>) {
    DeviceSecuritySummary(devices = devices.value)
}
