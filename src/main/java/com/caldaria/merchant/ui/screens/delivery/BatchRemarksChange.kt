/*
 * Change handler that writes each edited remarks text straight into the remarks state.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.runtime.MutableState

private class BatchRemarksChange(
    private val remarks: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        remarks.value = text
    }
}
