/*
 * Hides the Bluetooth permission dialog by clearing its shared visibility flag, without requesting
 * anything.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class DismissBluetoothPermissionDialogAction(
    private val showBluetoothPermissionDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                    showBluetoothPermissionDialog.value = false
    }
}
