/*
 * Callback that clears the selected proof index by setting the shared state to null.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearSelectedProofIndex(private val selectedProofIndex: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        selectedProofIndex.value = null
    }
}
