/*
 * Cancels editing by clearing the isEditing flag, leaving any typed quantity text as it is.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.runtime.MutableState

private class BatchItemRowEditCancel(
    private val isEditing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isEditing.value = false
    }
}
