/*
 * Callable that hides the import/export chooser by writing false into the visibility state it was
 * constructed with.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 关闭导入导出选择弹窗：设置弹窗状态为关闭。
 */
private class CloseImportExportDialogAction(
    private val showImportExportDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setImportExportDialogShown(showImportExportDialogState, false)
    }
}
