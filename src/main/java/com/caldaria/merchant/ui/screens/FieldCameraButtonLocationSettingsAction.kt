/*
 * Closes the location-disabled prompt, then opens the system screen for location source settings
 * from the given context.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.MutableState

internal class FieldCameraButtonLocationSettingsAction(
    private val context: Context,
    private val showLocationDisabled: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLocationDisabled.value = false
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}
