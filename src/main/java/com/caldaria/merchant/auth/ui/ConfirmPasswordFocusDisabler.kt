package com.caldaria.merchant.auth.ui

import androidx.compose.ui.focus.FocusProperties

// Keeps the visibility toggle out of focus traversal.
private object ConfirmPasswordFocusDisabler : (FocusProperties) -> Unit {
    /**
     * canFocus false also stops the toggle from taking focus when requested.
     */
    override fun invoke(focusProps: FocusProperties) {
        focusProps.canFocus = false
    }
}
