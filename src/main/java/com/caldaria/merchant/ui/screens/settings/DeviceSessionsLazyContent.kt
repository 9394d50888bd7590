/*
 * Builds the scrollable body of the device sessions screen: a summary row, a filter row and an
 * optional error row, then either skeleton placeholders, an empty state or one card per visible
 * session. The PaddingValues receiver becomes outer padding on the list. visible is what gets
 * listed, while devices holds the full loaded list that the summary, the filter and the loading
 * check read. expandedId and revokeTarget are shared by all cards, so expanding one card or asking
 * to revoke one device updates a single value for the screen.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.api.DeviceSessionItem
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PaddingValues.DeviceSessionsLazyContent(visible: List<DeviceSessionItem>, devices: MutableState<List<DeviceSessionItem>>, filter: MutableState<String>, error: MutableState<String?>, scope: CoroutineScope, loading: MutableState<Boolean>, context: Context, expandedId: MutableState<String?>, revokeTarget: MutableState<DeviceSessionItem?>) {
    LazyColumn(
        Modifier
            .fillMaxSize()
            .padding(this),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { DeviceSummaryItem(devices) }
        item { FilterItemContent(filter, devices) }
        // The error row sits above the list content, so after a failed reload any devices loaded
        // earlier still show below it.
        error.value?.let { message ->
            item { DeviceSessionsErrorItem(message, scope, loading, context, devices, error) }
        }

        // Placeholder rows while nothing has been loaded yet
        if (loading.value && devices.value.isEmpty()) {
            // Skeletons appear only while loading with an empty list, so a reload that already has
            // data keeps the old cards on screen.
            items(3) { GovernanceSettingsSkeleton() }
        } else if (visible.isEmpty()) {
            // Reached when loading has ended with no devices, or when devices exist but the filter
            // leaves none, for example 5 devices with none matching.
            item {
                GovernanceEmptyState(
                    title = "No matching devices",
                    hint = "Sign in on other devices to see them here, or change your filters.",
                )
            }
        } else {
            // Keying by id keeps each card tied to its session when filtering removes or reorders
            // rows, and the ids must be unique because LazyColumn rejects duplicate keys.
            items(visible, key = { it.id }) { device ->
                DeviceSessionCard(
                    device = device,
                    expanded = expandedId.value == device.id,
                    onToggleExpand = { expandedId.value = if (expandedId.value == device.id) null else device.id },
                    onRevoke = { revokeTarget.value = device },
                )
            }
        }
    }
}
