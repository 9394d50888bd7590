/*
 * A handler that takes an index and ignores it, doing nothing.
 */
package com.caldaria.merchant.ui.components

private object CreateOrderDialogEmptyIndexAction : (Int) -> Unit {
    override fun invoke(index: Int) = Unit
}
