/*
 * Button action that clears the voucher-source flag and then starts the image picker.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class StockOperationDialogPickVoucherAction(
    private val pickImageLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val showVoucherSource: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showVoucherSource.value = false
        // The image MIME filter limits the picker to images, and the chosen Uris come back as a
        // list through the launcher's own callback.
        pickImageLauncher.launch("image/*")
    }
}
