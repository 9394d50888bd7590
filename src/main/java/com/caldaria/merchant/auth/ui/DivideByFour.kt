/*
 * Integer-divides its input by four, truncating toward zero: 10 gives 2 and -10 gives -2.
 */
package com.caldaria.merchant.auth.ui

private object DivideByFour : (Int) -> Int {
    override fun invoke(value: Int): Int = value / 4
}
