/*
 * Closes the precise-permission prompt and opens this app's system details settings screen.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState

internal class FieldCameraButtonPermissionSettingsAction(
    private val context: Context,
    private val showPrecisePermissionRequired: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPrecisePermissionRequired.value = false
        // The URI is built from the context's own package name with the package: scheme that the
        // details settings action expects.
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
    }
}
