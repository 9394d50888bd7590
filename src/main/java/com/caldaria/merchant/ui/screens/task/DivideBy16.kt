/*
 * Integer division by 16, truncating toward zero: 40 gives 2, -40 gives -2.
 */
package com.caldaria.merchant.ui.screens.task

internal object DivideBy16 : (Int) -> Int {
    override fun invoke(it: Int): Int = it / 16
}
