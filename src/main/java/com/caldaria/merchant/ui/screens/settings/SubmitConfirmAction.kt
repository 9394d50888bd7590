/*
 * Confirm action that reads the confirmation text on each call and passes it to onConfirm trimmed.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class SubmitConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val confirmation: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(confirmation.value.trim())
    }
}
