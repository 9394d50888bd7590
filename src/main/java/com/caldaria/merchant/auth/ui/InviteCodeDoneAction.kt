/*
 * Handles Done on the invite-code field. It clears focus first, then passes the current code to
 * onJoinShop only when the code is exactly six characters long.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class InviteCodeDoneAction(
    private val focusManager: FocusManager,
    private val onJoinShop: (String) -> Unit,
    private val inviteCode: MutableState<String>
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        focusManager.clearFocus()
        // Shorter codes are not submitted.
        if (inviteCode.value.length == 6) {
            onJoinShop(inviteCode.value)
        }
    }
}
