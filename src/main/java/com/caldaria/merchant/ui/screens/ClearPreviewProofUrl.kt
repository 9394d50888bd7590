/*
 * Clears the preview proof URL state by setting it to null when invoked.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ClearPreviewProofUrl(
    private val previewProofUrl: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        previewProofUrl.value = null
    }
}
