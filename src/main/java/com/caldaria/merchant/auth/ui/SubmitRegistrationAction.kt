/*
 * Validates the registration form and then either shows one error or starts a registration
 * request. The checks run top to bottom. The first one that fails writes its message into the
 * shared error state and ends the call, so only one error shows at a time. When every check
 * passes, a coroutine in the given scope calls the view model's register with a RegisterRequest
 * built from the current state values. No check clears the error state on success; the field
 * change handlers do that.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SubmitRegistrationAction(
    private val coroutineScope: CoroutineScope,
    private val emailState: MutableState<String>,
    private val errorMessageState: MutableState<String>,
    private val displayNameState: MutableState<String>,
    private val businessNameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val confirmPasswordState: MutableState<String>,
    private val agreedToTermsState: MutableState<Boolean>,
    private val viewModel: RegisterViewModel,
    private val phoneState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        when {
            emailState.value.isEmpty() -> {
                errorMessageState.value = appString(R.string.auto_l10n_3f649d604084)
            }
            displayNameState.value.isEmpty() -> errorMessageState.value = "请输入显示名称"
            businessNameState.value.isEmpty() -> errorMessageState.value = "请输入商户名称"
            passwordState.value.isEmpty() -> errorMessageState.value = "请输入密码"
            // Length counts UTF-16 chars: a 5-character password stops here and a 6-character one
            // goes on.
            passwordState.value.length < 6 -> errorMessageState.value = "密码至少需要6位"
            // This runs only after the password passed the empty and length checks, so an empty
            // confirmation gets the mismatch message.
            confirmPasswordState.value != passwordState.value -> errorMessageState.value = "两次密码输入不一致"
            !agreedToTermsState.value -> errorMessageState.value = "请先同意服务条款"
            else -> coroutineScope.launch {
                // An empty phone number is sent as null
                viewModel.register(
                    RegisterRequest(
                        emailState.value,
                        passwordState.value,
                        displayNameState.value,
                        businessNameState.value,
                        phoneState.value.takeIf { it.isNotEmpty() },
                    ),
                )
            }
        }
    }
}
