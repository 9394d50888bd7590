/*
 * Callable that closes a menu by writing false into the shared showMenu state.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

/**
 * 内部组件：关闭菜单回调。
 */
internal class CloseMenuAction(
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
    }
}
