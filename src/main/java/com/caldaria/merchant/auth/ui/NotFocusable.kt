/*
 * Focus-properties block setting canFocus false, so the modified element never receives focus.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.ui.focus.FocusProperties

internal object NotFocusable : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.canFocus = false
    }
}
