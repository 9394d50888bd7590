/*
 * A text-change handler for the order info card that ignores every input string.
 */
package com.caldaria.merchant.ui.screens

internal object OrderInfoCardIgnoreText : (String) -> Unit {
    override fun invoke(it: String) {}
}
