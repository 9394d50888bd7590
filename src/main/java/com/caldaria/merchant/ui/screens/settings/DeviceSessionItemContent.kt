/*
 * Renders the device at a given index in the list as a session card, and links its expanded state
 * and revoke request to state holders the caller shares.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.DeviceSessionItem

@Composable
private fun LazyItemScope.DeviceSessionItemContent(device: List<DeviceSessionItem>, expandedId: MutableState<String?>, revokeTarget: MutableState<DeviceSessionItem?>, index: Int) {
        val item = device[index]
        // Only one card stays open at a time: tapping the open card sets expandedId to null, and
        // tapping another card replaces the stored id.
        DeviceSessionCard(
            device = item,
            expanded = expandedId.value == item.id,
            onToggleExpand = { expandedId.value = if (expandedId.value == item.id) null else item.id },
            onRevoke = { revokeTarget.value = item },
        )
    }
