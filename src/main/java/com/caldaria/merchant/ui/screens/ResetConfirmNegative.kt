/*
 * When invoked, sets the confirmNegative state to false; it takes no input and returns nothing.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ResetConfirmNegative(private val confirmNegative: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmNegative.value = false
    }
}
