/*
 * Submit callback that passes the invite code's current value to onSubmit when invoked.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class JoinShopSubmitAction(
    private val onSubmit: (String) -> Unit,
    private val inviteCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() = onSubmit(inviteCode.value)
}
