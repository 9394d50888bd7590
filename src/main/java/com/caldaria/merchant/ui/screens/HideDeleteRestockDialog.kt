/*
 * Sets the restock delete confirmation state to false, so the dialog is hidden when this action
 * runs.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 隐藏删除加购档案二次确认
 */
private class HideDeleteRestockDialog(
    private val showDeleteRestockDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showDeleteRestockDialog.value = false
    }
}
