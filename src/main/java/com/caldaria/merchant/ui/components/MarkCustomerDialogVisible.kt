/*
 * Only ever sets the shared visibility state to true; nothing here sets it back to false.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

/**
 * 标记客户对话框可见
 * 
 * @param isVisible 对话框可见状态
 */
fun markCustomerDialogVisible(isVisible: MutableState<Boolean>) {
    isVisible.value = true
}
