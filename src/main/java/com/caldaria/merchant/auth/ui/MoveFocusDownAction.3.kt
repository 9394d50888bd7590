/*
 * Zero-argument callback that moves focus to the next focusable element below the current one,
 * using the given FocusManager.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

private class MoveFocusDownAction(private val focusManager: FocusManager) : () -> Unit {
    override fun invoke() {
        focusManager.moveFocus(FocusDirection.Down)
    }
}
