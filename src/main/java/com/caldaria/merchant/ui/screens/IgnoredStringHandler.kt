/*
 * String callback that discards its argument and does nothing.
 */
package com.caldaria.merchant.ui.screens

object IgnoredStringHandler : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
