/*
 * Maps an index to index / 4 with integer division: 0 to 3 give 0, and 7 gives 1.
 */
package com.caldaria.merchant.auth.ui

private object QuarterOfIndex : (Int) -> Int {
    override fun invoke(index: Int): Int = index / 4
}
