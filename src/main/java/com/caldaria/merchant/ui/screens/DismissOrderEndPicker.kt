/*
 * Hides the order end-date picker and leaves the stored end date and filter mode unchanged.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class DismissOrderEndPicker(private val showOrderEndPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
                showOrderEndPicker.value = false
    }
}
