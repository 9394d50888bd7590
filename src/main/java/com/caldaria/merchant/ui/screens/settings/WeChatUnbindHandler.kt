/*
 * Unbinds the WeChat account through ApiAuthService inside the supplied coroutine scope. It shows
 * the loading flag during the call, clears the bound state on success, and reports the result with
 * a short Toast.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class WeChatUnbindHandler(
    private val scope: CoroutineScope,
    private val authService: ApiAuthService,
    private val context: Context,
    private val isWeChatLoading: MutableState<Boolean>,
    private val isWeChatBound: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The flag goes up before the suspending call and comes down once a Result comes back,
            // on either outcome.
            isWeChatLoading.value = true
            val result = authService.unbindWeChat()
            isWeChatLoading.value = false
            if (result.isSuccess) {
                // isWeChatBound is cleared only on success, so a failed unbind still shows the
                // account as bound.
                isWeChatBound.value = false
                Toast.makeText(context, appString(R.string.auto_l10n_d4f8b034f8ac), Toast.LENGTH_SHORT).show()
            } else {
                val e = result.exceptionOrNull()
                // Uses a fixed fallback string when the failure has no exception or its message is
                // null.
                val message = e?.message ?: appString(R.string.auto_l10n_d65c6fb8a7be)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
