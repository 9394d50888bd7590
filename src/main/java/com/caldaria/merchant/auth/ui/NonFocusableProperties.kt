/*
 * Shared focus-properties block that sets canFocus to false, so the element it modifies cannot
 * take focus.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.ui.focus.FocusProperties

internal object NonFocusableProperties : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.canFocus = false
    }
}
