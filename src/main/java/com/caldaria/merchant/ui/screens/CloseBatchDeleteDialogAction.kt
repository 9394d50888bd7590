/*
 * Cancel handler for the batch-delete confirmation: invoking it only sets the shared
 * dialog-visibility state to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 批量删除对话框“取消”：关闭对话框。
 */
internal class CloseBatchDeleteDialogAction(private val showBatchDeleteDialogState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setBatchDeleteDialogShown(showBatchDeleteDialogState, false)
    }
}
