package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Named reads and writes of the sign-in screens' hoisted Compose state, one per field the screens
// pass around; each reads or writes the state's value.

internal fun <T> getCity(state: State<T>): T = state.value
internal fun <T> getCounty(state: State<T>): T = state.value
internal fun <T> getDisplayName(state: State<T>): T = state.value
internal fun <T> getEmail(state: State<T>): T = state.value
internal fun <T> getPassword(state: State<T>): T = state.value
internal fun <T> getPasswordVisible(state: State<T>): T = state.value
internal fun <T> getPhone(state: State<T>): T = state.value
internal fun <T> getProvince(state: State<T>): T = state.value
internal fun <T> getRealName(state: State<T>): T = state.value
internal fun <T> getRememberMe(state: State<T>): T = state.value
internal fun <T> getResetCodeCountdown(state: State<T>): T = state.value
internal fun <T> getResetEmail(state: State<T>): T = state.value
internal fun <T> getShopName(state: State<T>): T = state.value
internal fun <T> getStreet(state: State<T>): T = state.value
internal fun <T> getTownship(state: State<T>): T = state.value
internal fun <T> getUiState(state: State<T>): T = state.value
internal fun <T> getUseCodeLogin(state: State<T>): T = state.value
internal fun <T> readAgreedToPrivacyPolicy(state: State<T>): T = state.value
internal fun <T> readAgreedToTerms(state: State<T>): T = state.value
internal fun <T> readAuthState(state: State<T>): T = state.value
internal fun <T> readConfirmPassword(state: State<T>): T = state.value
internal fun <T> readConfirmPasswordVisible(state: State<T>): T = state.value
internal fun <T> readEmail(state: State<T>): T = state.value
internal fun <T> readLoginCodeCountdown(state: State<T>): T = state.value
internal fun <T> readPassword(state: State<T>): T = state.value
internal fun <T> readPasswordVisible(state: State<T>): T = state.value
internal fun <T> readRememberMe(state: State<T>): T = state.value
internal fun <T> readSendingLoginCode(state: State<T>): T = state.value
internal fun <T> readUseCodeLogin(state: State<T>): T = state.value

internal fun <T> setAgreedToPrivacyPolicy(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setConfirmPassword(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setConfirmPasswordVisible(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setDisplayName(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setEmail(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setErrorMessage(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setIsSendingResetCode(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPassword(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPasswordVisible(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPhone(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setRealName(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setRememberMe(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setResetCode(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setResetCodeCountdown(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setResetConfirmPassword(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setResetEmail(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setResetPassword(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setResetPasswordError(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setResetPhone(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSelectedOption(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setShopName(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setShowAddressPicker(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setShowError(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setShowForgotPasswordDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setShowPrivacyConsentDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setShowPrivacyPolicyDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setShowUserAgreementDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setStreet(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setUseCodeLogin(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeErrorMessage(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeLoginCode(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeLoginCodeCountdown(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeSendingLoginCode(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeShowPrivacyConsentDialog(state: MutableState<T>, value: T) { state.value = value }

internal fun isResettingPassword(state: State<Boolean>): Boolean = state.value
internal fun isSendingResetCode(state: State<Boolean>): Boolean = state.value
