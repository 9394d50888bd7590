/*
 * A shared click handler that does nothing, for where a lambda is required.
 */
package com.caldaria.merchant.ui.components

private object CreateOrderDialogEmptyClick : () -> Unit {
    override fun invoke() = Unit
}
