/*
 * Acts as a keyboard action callback that ignores the action scope and clears focus through the
 * held FocusManager.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

internal class ClearFocusOnDone internal constructor(
    private val focusManager: FocusManager
) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        focusManager.clearFocus()
    }
}
