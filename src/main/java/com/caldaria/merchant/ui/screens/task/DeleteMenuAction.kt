/*
 * Click callback for the delete entry that hides the menu first, then runs the caller's delete
 * handler.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

/**
 * 内部组件：删除菜单回调。
 */
internal class DeleteMenuAction(
    private val onDelete: () -> Unit,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        onDelete()
    }
}
