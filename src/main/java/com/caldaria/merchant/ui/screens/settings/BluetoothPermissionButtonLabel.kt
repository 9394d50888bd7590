/*
 * Shows the permission button's text, reading the same denied flag as
 * BluetoothPermissionButtonAction so the label matches what a tap will do.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class BluetoothPermissionButtonLabel(
    private val bluetoothPermissionDenied: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
                    // The flag is read during composition, so changing it recomposes this text.
                    Text(
                        if (bluetoothPermissionDenied.value) {
                            appString(R.string.bluetooth_permission_go_settings)
                        } else {
                            appString(R.string.bluetooth_permission_allow)
                        }
                    )
    }
}
