package com.caldaria.merchant.ui.components.product

/**
 * 折叠规格
 * 调用时关闭规格展开状态
 */
fun createCollapseSpecOnClick(
    onExpandedSpecChange: (Boolean) -> Unit
): () -> Unit = { onExpandedSpecChange(false) }
