/*
 * Integer division by three, truncating toward zero: 7 gives 2.
 */
package com.caldaria.merchant.auth.ui

private class DivideByThree : (Int) -> Int {
    override fun invoke(it: Int): Int = it / 3
}
