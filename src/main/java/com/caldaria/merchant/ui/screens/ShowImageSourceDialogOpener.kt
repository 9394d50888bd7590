/*
 * Callback that only raises the image-source dialog flag; nothing here sets it back to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class ShowImageSourceDialogOpener(
    showImageSourceDialogState: MutableState<Boolean>
) : () -> Unit {
    private var showImageSourceDialog by showImageSourceDialogState

    override fun invoke() {
        showImageSourceDialog = true
    }
}
