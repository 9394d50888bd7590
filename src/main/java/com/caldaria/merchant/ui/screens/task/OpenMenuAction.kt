/*
 * Callable that shows a menu by setting the shared showMenu state to true, the flag that the close
 * and delete actions reset.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

/**
 * 内部组件：打开菜单回调。
 */
internal class OpenMenuAction(
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = true
    }
}
