/*
 * Integer-divides its input by 3; for example, 7 yields 2 and 2 yields 0.
 */
package com.caldaria.merchant.ui.screens

internal object StatCardSlideGroup : (Int) -> Int {
    override fun invoke(index: Int): Int = index / 3
}
