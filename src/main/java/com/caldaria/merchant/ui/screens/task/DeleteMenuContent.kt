/*
 * Menu body with a single delete entry that combines the delete label, the icon content and a
 * click action that closes the menu before deleting.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.caldaria.merchant.ui.theme.AppColors

/**
 * 内部组件：删除菜单内容。
 */
internal class DeleteMenuContent(
    private val onDelete: () -> Unit,
    private val colors: AppColors,
    private val showMenu: MutableState<Boolean>
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun ColumnScope.invoke() {
        // The click action is remembered with onDelete as its only key, so a new delete handler
        // rebuilds it, but a different showMenu state alone does not.
        DropdownMenuItem(
            text = DeleteLabelContent(colors),
            onClick = remember(onDelete) { DeleteMenuAction(onDelete, showMenu) },
            leadingIcon = DeleteIconContent()
        )
    }
}
