/*
 * Zero-argument callback that clears the current focus through the given FocusManager.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.ui.focus.FocusManager

private class ClearFocusAction(private val focusManager: FocusManager) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
    }
}
