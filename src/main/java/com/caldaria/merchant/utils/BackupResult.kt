package com.caldaria.merchant.utils

import android.net.Uri

/**
 * 备份结果数据类
 */
data class BackupResult(
    val success: Boolean, // 是否成功
    val message: String, // 消息
    val backupFileUri: Uri? = null // 备份文件URI
)
