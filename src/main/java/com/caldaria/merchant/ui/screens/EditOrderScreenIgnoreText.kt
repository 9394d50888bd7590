/*
 * A text-change handler that discards every string it receives, so no state changes.
 */
package com.caldaria.merchant.ui.screens

internal object EditOrderScreenIgnoreText : (String) -> Unit {
    override fun invoke(it: String) {}
}
