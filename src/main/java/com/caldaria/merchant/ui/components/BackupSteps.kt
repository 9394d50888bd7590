/*
 * Supplies a fixed list of five ProgressStep entries for a backup progress display, each pairing a
 * label with a Material icon and a description.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings

object BackupSteps {
    /**
     * This is a getter, not a stored value, so every read builds a new list; the entries run in a
     * fixed order, from the Settings icon first to the Archive icon last.
     */
    val backupSteps: List<ProgressStep>
        get() = listOf(
            ProgressStep("准备备份", Icons.Default.Settings, "初始化备份环境"),
            ProgressStep("导出商品数据", Icons.Default.Inventory, "正在导出商品列表和图片"),
            ProgressStep("导出订单数据", Icons.Default.Receipt, "正在导出订单和配送信息"),
            ProgressStep("导出客户数据", Icons.Default.People, "正在导出客户资料"),
            ProgressStep("压缩打包", Icons.Default.Archive, "正在压缩备份文件")
        )
}
