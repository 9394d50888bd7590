/*
 * No-argument callback that runs loginWithWeChat with the held context in a new coroutine on the
 * given scope, so invoke returns without waiting for it.
 */
package com.caldaria.merchant.auth.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LoginWithWeChatAction(
    private val coroutineScope: CoroutineScope,
    private val viewModel: LoginViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            viewModel.loginWithWeChat(context)
        }
    }
}
