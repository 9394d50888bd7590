/*
 * Puts a fixed multi-line about text into the shared dialog message, then sets showDialog to true,
 * so the dialog displays this text when it opens.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 关于弹窗点击处理器：写固定的版本说明消息，并打开对话框。
 */
internal class ShowAboutDialogAction(
    private val dialogMessage: MutableState<String>,
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dialogMessage.value = "禾记 v1.0.0\n\n一款专为农资经销商打造的智能进销存管理系统，助力农资行业数字化转型。\n\n【已实现功能】\n• 商品管理：商品录入、分类、库存管理、图片上传\n• 订单管理：快速开单、订单编辑、订单状态跟踪\n• 客户管理：客户档案、标签分类、历史订单查询\n• 配送管理：配送批次、配送凭证、配送状态追踪\n• 库存管理：入库出库记录、库存预警\n• 数据同步：云端备份、多设备同步\n• 数据导出：订单导出、客户导出\n• 深色模式：护眼夜间模式\n• 平板适配：大屏设备优化布局"
        showDialog.value = true
    }
}
