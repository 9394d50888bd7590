package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class InviteCodeChange(
    private val inviteCode: MutableState<String>
) : (String) -> Unit {
    /**
     * For example, typing "ab12cd9" stores "AB12CD"; extra characters are dropped rather than
     * rejected.
     */
    override fun invoke(input: String) {
        // Invite codes are upper-case and at most six characters long
        inviteCode.value = input.uppercase().take(6)
    }
}
