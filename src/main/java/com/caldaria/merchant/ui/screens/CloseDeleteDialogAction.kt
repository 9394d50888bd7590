package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Customer

/**
 * 删除确认对话框“取消”：关闭对话框并清空待删除客户。Without a customer holder (the order list's
 * delete dialog) it only hides the dialog; the pending order and selection are untouched.
 */
internal class CloseDeleteDialogAction(
    private val showDeleteDialogState: MutableState<Boolean>,
    private val customerToDeleteState: MutableState<Customer?>? = null
) : () -> Unit {
    override fun invoke() {
        setDeleteDialogShown(showDeleteDialogState, false)
        // With the target cleared, a later confirm finds no customer and deletes nothing.
        customerToDeleteState?.let { setCustomerToDelete(it, null) }
    }
}
