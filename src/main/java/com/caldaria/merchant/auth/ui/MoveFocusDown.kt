/*
 * Keyboard-action callback that moves focus downward through the FocusManager so an IME action
 * reaches the field below; its scope argument is unused.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

private class MoveFocusDown(
    private val focusManager: FocusManager
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        focusManager.moveFocus(FocusDirection.Down)
    }
}
