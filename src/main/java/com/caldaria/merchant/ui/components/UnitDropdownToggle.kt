/*
 * Ignores the Boolean it receives and flips the dropdown flag from its current value, so true
 * becomes false.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class UnitDropdownToggle(
    private val showUnitDropdownState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = writeShowUnitDropdown(showUnitDropdownState, !readShowUnitDropdown(showUnitDropdownState))
}
