/*
 * Callback that clears the shared pending-revoke state by setting it to null when invoked.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.DeviceSessionItem

internal class ClearRevokeAction(
    private val revoke: MutableState<DeviceSessionItem?>
) : () -> Unit {
    override fun invoke() {
        revoke.value = null
    }
}
