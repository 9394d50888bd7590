/*
 * Opens the system Bluetooth settings screen by starting an intent from the supplied context.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.provider.Settings

internal class OpenBluetoothSettingsAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }
}
