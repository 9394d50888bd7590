/*
 * Zero-argument callback that passes a fixed string literal to onDriverChange on each call.
 */
package com.caldaria.merchant.ui.screens.delivery.components

data class SelectOtherDriver(private val onDriverChange: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onDriverChange("\u5176\u4ed6")
    }
}
