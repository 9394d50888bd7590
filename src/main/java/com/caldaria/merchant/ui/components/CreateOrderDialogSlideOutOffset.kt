/*
 * Outgoing content moves up a quarter height, for example 40 px gives -10.
 */
package com.caldaria.merchant.ui.components

internal object CreateOrderDialogSlideOutOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int = -fullHeight / 4
}
