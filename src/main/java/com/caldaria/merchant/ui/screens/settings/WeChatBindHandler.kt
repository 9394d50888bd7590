/*
 * Binds a WeChat account by sending the given code to ApiAuthService inside the supplied coroutine
 * scope. It shows a loading flag while the call runs, marks the account as bound on success, and
 * reports the result with a short Toast.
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

private class WeChatBindHandler(
    private val scope: CoroutineScope,
    private val authService: ApiAuthService,
    private val context: Context,
    private val isWeChatLoading: MutableState<Boolean>,
    private val isWeChatBound: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(code: String) {
        scope.launch {
            // The flag goes up before the suspending call and comes down as soon as a Result
            // returns, on either outcome.
            isWeChatLoading.value = true
            val result = authService.bindWeChat(code)
            isWeChatLoading.value = false
            if (result.isSuccess) {
                // isWeChatBound is set only on success, and a failure keeps its previous value.
                isWeChatBound.value = true
                Toast.makeText(context, appString(R.string.auto_l10n_018cda763073), Toast.LENGTH_SHORT).show()
            } else {
                val e = result.exceptionOrNull()
                // Falls back to a fixed string when the failure has no exception or its message is
                // null.
                val message = e?.message ?: appString(R.string.auto_l10n_fceff76d6f8d)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
