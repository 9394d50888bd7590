/*
 * Done-key handler that clears focus and then asks for a new account, passing along the typed
 * display name.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class CreateNewOnDone(
    private val focusManager: FocusManager,
    private val onCreateNew: (String?) -> Unit,
    private val displayNameState: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(receiver: KeyboardActionScope) {
        focusManager.clearFocus()
        // A blank name such as "  " is turned into null, so the callback receives no name at all.
        onCreateNew(getDisplayName(displayNameState).takeIf { it.isNotBlank() })
    }
}
