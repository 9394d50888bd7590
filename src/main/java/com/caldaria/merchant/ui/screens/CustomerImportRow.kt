package com.caldaria.merchant.ui.screens

import java.util.UUID

/**
 * 导入预览数据类（统一4字段）
 */
internal data class CustomerImportRow(
    val rowId: String = UUID.randomUUID().toString(),
    val name: String,
    val phone: String,
    val address: String,
    val notes: String,
    val selected: Boolean
)
