/*
 * Wraps a shared nullable index state as a no-argument callback that resets it to null when
 * invoked.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ClearImageSelection(
    private val selectedImageIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        selectedImageIndex.value = null
    }
}
