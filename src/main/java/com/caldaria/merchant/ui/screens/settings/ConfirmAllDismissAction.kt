/*
 * Closes the confirm-all prompt by setting the shared confirmAll flag to false when invoked.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ConfirmAllDismissAction(private val confirmAll: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmAll.value = false
    }
}
