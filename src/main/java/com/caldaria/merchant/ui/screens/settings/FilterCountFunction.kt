/*
 * Counts device sessions for a filter key from the current devices state on each call. ACTIVE
 * counts sessions that are not revoked, REVOKED counts revoked ones, and any other key returns the
 * size of the whole list.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.api.DeviceSessionItem

internal class FilterCountFunction(
    private val devices: MutableState<List<DeviceSessionItem>>
) : (String) -> Int {
    override fun invoke(type: String): Int = when (type) {
        "ACTIVE" -> devices.value.count { !it.isRevoked }
        "REVOKED" -> devices.value.count { it.isRevoked }
        else -> devices.value.size
    }
}
