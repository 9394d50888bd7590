/*
 * Copies a limit check's message into the message state, then raises the dialog flag and logs the
 * flag's value.
 */
package com.caldaria.merchant.ui.components

import android.util.Log

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.utils.SubscriptionLimitChecker

/**
 * 显示限制消息对话框
 * 
 * @param checkResult 检查结果
 * @param limitMessage 限制消息状态
 * @param showLimitDialog 是否显示限制对话框状态
 * @return 日志输出结果
 */
fun showLimitDialogMessage(
    checkResult: SubscriptionLimitChecker.LimitCheckResult,
    limitMessage: MutableState<String>,
    showLimitDialog: MutableState<Boolean>
): Int {
    limitMessage.value = checkResult.message
    // The flag is only ever set to true here.
    showLimitDialog.value = true
    
    // Returns the int from Log.d, the number of bytes written, instead of Unit.
    return Log.d("CreateCustomerDialog", "限制对话框状态已设置: showLimitDialog=${showLimitDialog.value}")
}
