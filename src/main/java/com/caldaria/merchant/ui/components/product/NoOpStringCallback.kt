package com.caldaria.merchant.ui.components.product

/**
 * 空回调 - 用于不需要处理文本输入的场景
 */
val NoOpStringCallback: (String) -> Unit = { }
