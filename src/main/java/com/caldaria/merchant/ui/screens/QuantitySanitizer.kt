/*
 * Reduces typed quantity text to digits and dots before storing it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class QuantitySanitizer(
    private val actualQuantity: MutableState<String>
) : (String) -> Unit {
    /**
     * For example, "2箱" becomes "2", and "1.2.3" is kept as typed.
     */
    override fun invoke(it: String) {
        // 只允许数字和小数点
        actualQuantity.value = it.filter { c -> c.isDigit() || c == '.' }
    }
}
