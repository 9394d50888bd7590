/*
 * Hides the order start-date picker and leaves the stored start date and filter mode unchanged.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class DismissOrderStartPicker(private val showOrderStartPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
                showOrderStartPicker.value = false
    }
}
