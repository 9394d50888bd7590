/*
 * Text-change callback that always stores the input in customDriverName but forwards it to
 * onDriverChange only when it is not blank.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.runtime.MutableState

data class CustomDriverNameChanged(
    private val onDriverChange: (String) -> Unit,
    private val customDriverName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        customDriverName.value = it
        if (it.isNotBlank()) onDriverChange(it)
    }
}
