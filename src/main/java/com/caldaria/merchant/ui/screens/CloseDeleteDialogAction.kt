package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Customer

/**
 * 删除确认对话框“取消”：关闭对话框并清空待删除客户。
 */
private class CloseDeleteDialogAction(
    private val showDeleteDialogState: MutableState<Boolean>,
    private val customerToDeleteState: MutableState<Customer?>
) : () -> Unit {
    override fun invoke() {
        setDeleteDialogShown(showDeleteDialogState, false)
        // With the target cleared, a later confirm finds no customer and deletes nothing.
        setCustomerToDelete(customerToDeleteState, null)
    }
}
