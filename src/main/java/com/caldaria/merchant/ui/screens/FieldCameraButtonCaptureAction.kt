/*
 * Guards the capture button. With a blank address it shows a short toast and stops. Otherwise it
 * hides the location confirmation dialog and opens the camera through launchCamera, passing the
 * shared output URI state.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class FieldCameraButtonCaptureAction(
    private val context: Context,
    private val address: MutableState<String>,
    private val showLocationConfirmation: MutableState<Boolean>,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val outputUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only text also counts as blank, and the early return keeps the camera from
        // opening.
        if (address.value.isBlank()) {
            Toast.makeText(context, appString(R.string.auto_l10n_a7a41986dfd0), Toast.LENGTH_SHORT).show()
            return
        }
        showLocationConfirmation.value = false
        launchCamera(context, cameraLauncher, outputUri)
    }
}
