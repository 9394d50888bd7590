package com.caldaria.merchant.ui.screens.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class SealPickerLaunch(private val sealPicker: ManagedActivityResultLauncher<String, Uri?>) : Function0<Unit> {
    override fun invoke() {
        // The MIME filter limits the picker to images of any subtype.
        sealPicker.launch("image/*")
    }
}
