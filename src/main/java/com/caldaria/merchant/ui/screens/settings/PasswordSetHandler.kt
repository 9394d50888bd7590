/*
 * Sets the account password through ApiAuthService inside the given coroutine scope. It shows a
 * loading flag while the call runs, then reports the result with a short Toast.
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

private class PasswordSetHandler(
    private val scope: CoroutineScope,
    private val authService: ApiAuthService,
    private val context: Context,
    private val isWeChatLoading: MutableState<Boolean>,
    private val hasPassword: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(password: String) {
        scope.launch {
            // The loading flag goes up before the suspending call and comes down once a Result
            // returns, on success and failure alike.
            isWeChatLoading.value = true
            val result = authService.setPassword(password)
            isWeChatLoading.value = false
            if (result.isSuccess) {
                // hasPassword becomes true only on success, and a failed attempt leaves it
                // unchanged.
                hasPassword.value = true
                Toast.makeText(context, appString(R.string.auto_l10n_480f4c676151), Toast.LENGTH_SHORT).show()
            } else {
                val e = result.exceptionOrNull()
                // Uses a fixed fallback string when there is no exception or its message is null.
                val message = e?.message ?: appString(R.string.auto_l10n_7f77f4569549)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
