/*
 * Hides the permission dialog, then opens the system details screen for this app.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState

private class OpenAppSettingsAction(
    private val context: Context,
    private val showPermissionDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPermissionDialog.value = false
        // Open this app's system settings page so the user can grant the permission
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The settings screen expects a package URI that names the app; it is built here from the
        // context's package name.
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        // The dialog state is already false by this point, so the dialog stays closed whether or
        // not the settings screen opens.
        context.startActivity(intent)
    }
}
