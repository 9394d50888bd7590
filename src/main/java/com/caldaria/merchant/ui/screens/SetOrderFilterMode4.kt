/*
 * Switches the order filter to mode 4 and changes no stored dates or other state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class SetOrderFilterMode4(private val orderFilterMode: MutableState<Int>) : () -> Unit {
    override fun invoke() {
                                        orderFilterMode.value = 4
    }
}
