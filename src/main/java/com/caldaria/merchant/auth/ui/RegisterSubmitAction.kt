/*
 * Submit handler for the registration form. It runs the input checks in a fixed order and stops at
 * the first that fails, writing a message to errorMessageState and setting showErrorState to true.
 * Only when every check passes does it launch registerAccount in the given coroutine scope.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RegisterSubmitAction(
    private val coroutineScope: CoroutineScope,
    private val emailState: MutableState<String>,
    private val errorMessageState: MutableState<String>,
    private val showErrorState: MutableState<Boolean>,
    private val passwordState: MutableState<String>,
    private val confirmPasswordState: MutableState<String>,
    private val agreedToTermsState: MutableState<Boolean>,
    private val viewModel: RegisterViewModel,
    private val displayNameState: MutableState<String>,
    private val businessNameState: MutableState<String>,
    private val phoneState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        when {
            readEmail(emailState).isEmpty() -> {
                setErrorMessage(errorMessageState, "\u8bf7\u8f93\u5165\u90ae\u7bb1")
                setShowError(showErrorState, true)
            }

            // Only requires an @ somewhere, so "a@" passes and "ab" fails; the empty case is
            // already caught above.
            !readEmail(emailState).contains("@") -> {
                setErrorMessage(errorMessageState, "\u8bf7\u8f93\u5165\u6709\u6548\u7684\u90ae\u7bb1\u5730\u5740")
                setShowError(showErrorState, true)
            }

            // Counts characters: "abcde" (5) fails here, and "abcdef" (6) goes on to the next
            // check.
            readPassword(passwordState).length < 6 -> {
                setErrorMessage(errorMessageState, "\u5bc6\u7801\u81f3\u5c11\u9700\u89816\u4f4d\u5b57\u7b26")
                setShowError(showErrorState, true)
            }

            // Runs after the length check, so a short password reports the length message even
            // when the two fields differ.
            readPassword(passwordState) != readConfirmPassword(confirmPasswordState) -> {
                setErrorMessage(errorMessageState, "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4")
                setShowError(showErrorState, true)
            }

            !readAgreedToTerms(agreedToTermsState) -> {
                setErrorMessage(errorMessageState, "\u8bf7\u540c\u610f\u7528\u6237\u534f\u8bae")
                setShowError(showErrorState, true)
            }

            else -> {
                // The launch returns at once, so invoke ends before registerAccount runs; display
                // name, business name and phone go through with no check in this method.
                coroutineScope.launch {
                    registerAccount(
                        viewModel = viewModel,
                        emailState = emailState,
                        passwordState = passwordState,
                        displayNameState = displayNameState,
                        businessNameState = businessNameState,
                        phoneState = phoneState,
                    )
                }
            }
        }
    }
}
