/*
 * Incoming content starts half its height below, for example 40 px gives 20.
 */
package com.caldaria.merchant.ui.components

internal object CreateOrderDialogSlideInOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int = fullHeight / 2
}
