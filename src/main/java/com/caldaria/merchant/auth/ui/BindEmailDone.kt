package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

private class BindEmailDone(
    private val focusManager: FocusManager
) : (KeyboardActionScope) -> Unit {
    /**
     * Done only clears focus; it submits nothing.
     */
    override fun invoke(scope: KeyboardActionScope) {
        focusManager.clearFocus()
    }
}
