/*
 * Focus callback that copies each focus change of the price field into the shared isPriceFocused
 * state.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class PriceFocusListener
	(
private val isPriceFocused: MutableState<Boolean>
) :
    (FocusState) ->
    Unit {
    override fun invoke(it: FocusState) {
        setPriceFocused(isPriceFocused, it.isFocused)
    }
}
