/*
 * Handles a tap on the Bluetooth permission dialog's button: it hides the dialog, then either
 * requests the connect permission or opens the app's system settings page. Which path it takes
 * depends on the shared denied flag, which this action only reads.
 */
package com.caldaria.merchant.ui.screens.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/**
 * Implementing () -> Unit lets an instance be passed wherever a click lambda is expected.
 */
internal class BluetoothPermissionButtonAction(
    private val bluetoothSettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val bluetoothPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showBluetoothPermissionDialog: MutableState<Boolean>,
    private val bluetoothPermissionDenied: MutableState<Boolean>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
                    // The flag is cleared before either launch, so the dialog is hidden whichever
                    // branch runs.
                    showBluetoothPermissionDialog.value = false
                    if (bluetoothPermissionDenied.value) {
                        // Once denied, the permission can only be granted from the app's system settings page.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            // The "package:" URI points the settings screen at this app's own
                            // details page.
                            data = Uri.parse("package:${context.packageName}")
                        }
                        bluetoothSettingsLauncher.launch(intent)
                    } else {
                        // The Boolean result goes to the launcher's own callback; this action
                        // never sets the denied flag itself.
                        bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                    }
    }
}
