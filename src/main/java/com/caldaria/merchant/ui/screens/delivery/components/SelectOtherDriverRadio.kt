/*
 * Zero-argument callback with the same body as SelectOtherDriver, passing that literal to
 * onDriverChange.
 */
package com.caldaria.merchant.ui.screens.delivery.components

data class SelectOtherDriverRadio(private val onDriverChange: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onDriverChange("\u5176\u4ed6")
    }
}
