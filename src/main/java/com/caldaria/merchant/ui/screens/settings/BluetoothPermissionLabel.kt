/*
 * Picks the text for the Bluetooth permission button from the current permission state and the
 * denied flag.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.util.BluetoothOrderPrinter
import com.caldaria.merchant.utils.appString

@Composable
internal fun RowScope.BluetoothPermissionLabel(
    bluetoothPrinter: BluetoothOrderPrinter,
    bluetoothPermissionDenied: Boolean
) {
    // A granted permission is checked first. With it, the label offers to refresh paired devices,
    // even if bluetoothPermissionDenied is still true.
    Text(
        if (bluetoothPrinter.hasConnectPermission()) {
            appString(R.string.bluetooth_refresh_paired)
        } else if (bluetoothPermissionDenied) {
            // Without permission, a denial points the user to system settings. Otherwise the label
            // asks the user to allow.
            appString(R.string.bluetooth_permission_go_settings)
        } else {
            appString(R.string.bluetooth_permission_allow)
        }
    )
}
