/*
 * Click callback that opens the create sheet by setting its visibility flag to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class AgriServiceOpenCreateSheet(
    private val showCreateState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreateState.value = true
    }
}
