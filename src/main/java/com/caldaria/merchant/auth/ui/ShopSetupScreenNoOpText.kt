/*
 * Text callback that ignores every string it receives and changes nothing.
 */
package com.caldaria.merchant.auth.ui

private object ShopSetupScreenNoOpText : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
