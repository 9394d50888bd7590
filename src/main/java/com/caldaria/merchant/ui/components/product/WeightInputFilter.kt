package com.caldaria.merchant.ui.components.product

import kotlin.text.Regex

/**
 * 重量输入过滤器
 * 只允许数字和小数点
 *
 * @param onWeightChange 原始的 onWeightChange 回调
 */
fun createWeightInputFilter(
    onWeightChange: (String) -> Unit
): (String) -> Unit = { input ->
    if (input.isEmpty() || input.matches(Regex("^\\d*\\.?\\d*$"))) {
        // Inputs such as "", ".", "12." and ".5" pass. "1.2.3" or "-5" are dropped and never reach
        // the callback.
        onWeightChange(input)
    }
}
