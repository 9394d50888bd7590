package com.caldaria.merchant.ui.components.product

/**
 * 切换规格展开状态
 * 忽略传入的值，总是取当前状态的反值
 *
 * @param onExpandedSpecChange 原始的 onExpandedSpecChange 回调
 * @param expandedSpec 当前展开状态
 */
fun createExpandedSpecToggle(
    onExpandedSpecChange: (Boolean) -> Unit,
    expandedSpec: Boolean
): (Boolean) -> Unit = { onExpandedSpecChange(!expandedSpec) }
