/*
 * Callback that hides the custom start picker without changing any date state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class HideCustomStartPickerAction(
    private val showCustomStartPicker: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showCustomStartPicker.value = false
    }
}
