/*
 * Click callback that opens the create sheet by setting the shared visibility flag to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class AgriServiceOpenCreateSheetAlt(
    private val showCreateState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreateState.value = true
    }
}
