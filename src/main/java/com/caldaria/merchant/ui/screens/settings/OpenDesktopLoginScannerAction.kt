/*
 * Prepares the desktop login scan by clearing any earlier error, then passes the context, the
 * camera permission launcher and the scanner flag to openDesktopLoginScanner.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class OpenDesktopLoginScannerAction(private val desktopLoginError: MutableState<String?>, private val context: Context, private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, private val showDesktopLoginScanner: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The error is cleared first, so a message from an earlier attempt does not appear next to
        // the new scan.
        setDesktopLoginError(desktopLoginError, null); openDesktopLoginScanner(context, cameraPermissionLauncher, showDesktopLoginScanner)
    }
}
