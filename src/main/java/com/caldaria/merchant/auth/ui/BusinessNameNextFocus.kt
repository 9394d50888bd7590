/*
 * Moves keyboard focus one field down when invoked, for example from an IME Next action.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

class BusinessNameNextFocus(
    private val focusManager: FocusManager
) : () -> Unit {
    override fun invoke() {
        focusManager.moveFocus(FocusDirection.Down)
    }
}
