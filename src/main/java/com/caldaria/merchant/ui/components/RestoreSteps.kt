/*
 * Defines the fixed five-step sequence for restoring a backup: reading the file, then products,
 * orders and customers, and a final integrity check.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Receipt

/**
 * 恢复操作的进度步骤定义
 */
object RestoreSteps {
    /**
     * This is a getter rather than a stored list, so each read builds new ProgressStep objects.
     * The list order is the step order, so moving an entry changes the sequence.
     */
    val restoreSteps: List<ProgressStep>
        get() = listOf(
            ProgressStep(
                name = "读取备份文件",
                icon = Icons.Default.FolderOpen,
                description = "正在解压备份数据"
            ),
            ProgressStep(
                name = "恢复商品数据",
                icon = Icons.Default.Inventory,
                description = "正在导入商品和图片"
            ),
            ProgressStep(
                name = "恢复订单数据",
                icon = Icons.Default.Receipt,
                description = "正在导入订单记录"
            ),
            ProgressStep(
                name = "恢复客户数据",
                icon = Icons.Default.People,
                description = "正在导入客户信息"
            ),
            ProgressStep(
                name = "完成恢复",
                icon = Icons.Default.CheckCircle,
                description = "正在验证数据完整性"
            )
        )
}
