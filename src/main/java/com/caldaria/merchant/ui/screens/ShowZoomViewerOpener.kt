/*
 * Sets the shared zoom-viewer flag to true on each call; ReceiptImageItem passes it as the preview
 * callback.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class ShowZoomViewerOpener(
    showZoomViewerState: MutableState<Boolean>
) : () -> Unit {
    private var showZoomViewer by showZoomViewerState

    override fun invoke() {
        showZoomViewer = true
    }
}
