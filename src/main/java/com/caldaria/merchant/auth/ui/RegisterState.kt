/*
 * States of the register screen, where only Error carries data, a message string.
 */
package com.caldaria.merchant.auth.ui

/**
 * 注册 UI 状态
 */
sealed class RegisterState {
    object Idle : RegisterState()
    object Loading : RegisterState()
    object Success : RegisterState()
    object PendingApproval : RegisterState()
    data class Error(val message: String) : RegisterState()
}
