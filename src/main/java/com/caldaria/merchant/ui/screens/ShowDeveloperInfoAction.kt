/*
 * Writes fixed developer and contact text into the dialog message, then opens the dialog, working
 * the same way as ShowAboutDialogAction.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 开发者信息点击处理器：把固定的开发者/联系电话文案写入弹窗状态并打开对话框。
 */
internal class ShowDeveloperInfoAction(
    private val dialogMessage: MutableState<String>,
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dialogMessage.value = "【开发者信息】\n开发者：示例开发者\n联系电话：19900000000\n\n如有问题或建议，欢迎联系开发者！"
        showDialog.value = true
    }
}
