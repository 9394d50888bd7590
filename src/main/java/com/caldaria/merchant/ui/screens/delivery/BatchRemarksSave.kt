/*
 * Save action that reads the remarks state when invoked and passes that value to onSave, so edits
 * written before the call are included.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.runtime.MutableState

private class BatchRemarksSave(
    private val onSave: (String) -> Unit,
    private val remarks: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onSave(remarks.value)
    }
}
