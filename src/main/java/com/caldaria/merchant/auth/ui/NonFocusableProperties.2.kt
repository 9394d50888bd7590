package com.caldaria.merchant.auth.ui

import androidx.compose.ui.focus.FocusProperties

/**
 * Shared stateless block for focusProperties that keeps an element from taking focus.
 */
internal object NonFocusableProperties : (FocusProperties) -> Unit {

    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.canFocus = false
    }
}
